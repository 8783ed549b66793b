package com.quanezo.app

import android.widget.TextView

/**
 * Wraps a runWithTextView call in a Runnable so it can be posted and run later.
 */
class TextViewRunnable(
    val activity: MainActivity,
    val s: String,
    val s1: String,
    val s2: String,
    val view: TextView
) : Runnable {

    override fun run() {
        MainActivity.runWithTextView(
            this.activity,
            this.s,
            this.s1,
            this.s2,
            this.view
        )
    }
}
