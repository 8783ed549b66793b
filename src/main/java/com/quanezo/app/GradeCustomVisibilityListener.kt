/*
 * Shows and empties the custom grade field when the selected item reads "custom", and hides it
 * otherwise.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class GradeCustomVisibilityListener(private val etGradeProcessedCustom: EditText) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // A null parent becomes the string "null", which never matches, so the field is hidden.
        if (parent?.getItemAtPosition(pos).toString() == "custom") {
            etGradeProcessedCustom.visibility = View.VISIBLE
            etGradeProcessedCustom.text.clear()
        } else {
            etGradeProcessedCustom.visibility = View.GONE
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
