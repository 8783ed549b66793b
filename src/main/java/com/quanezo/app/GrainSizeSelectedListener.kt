/*
 * Shows the free-text grain size field only while the spinner's selected item is "Custom", and
 * clears it each time Custom is picked. Any other item hides the field but keeps its text.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class GrainSizeSelectedListener(
    private val etGrainSizeCustom: EditText
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = parent?.getItemAtPosition(position).toString()
        if (selected == "Custom") {
            etGrainSizeCustom.visibility = View.VISIBLE
            etGrainSizeCustom.text.clear()
        } else {
            etGrainSizeCustom.visibility = View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
