/*
 * Stores a cookie, highlight code and label, and a TextView so MainActivity.runWithTextView can be
 * called later as a Runnable.
 */
package com.quanezo.app

import android.widget.TextView

class TextViewRunnable(
    val activity: MainActivity,
    val cookie: String,
    val highlightCode: String,
    val highlightLabel: String,
    val view: TextView
) : Runnable {

    override fun run() {
        MainActivity.runWithTextView(
            this.activity,
            this.cookie,
            this.highlightCode,
            this.highlightLabel,
            this.view
        )
    }
}
