/*
 * Shows the custom grain-size field only while the chosen item's text is exactly "Custom",
 * capitalised, and hides it otherwise; unlike the grade listener, typed text is kept.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class GrainSizeListener(
    private val etGrainSizeCustom: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent?.getItemAtPosition(position).toString() == "Custom") {
            etGrainSizeCustom.visibility = View.VISIBLE
        } else {
            etGrainSizeCustom.visibility = View.GONE
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
