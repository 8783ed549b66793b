/*
 * Shows a free-text grade field only while the spinner's chosen item reads exactly "custom", in
 * lowercase; any other item hides it.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class GradeProcessedListener(
    private val etGradeProcessedCustom: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedItem = parent?.getItemAtPosition(position).toString()
        if (selectedItem == "custom") {
            etGradeProcessedCustom.visibility = View.VISIBLE
            // Clearing on every pick means choosing custom again discards whatever was typed
            // before.
            etGradeProcessedCustom.text.clear()
        } else {
            etGradeProcessedCustom.visibility = View.GONE
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
