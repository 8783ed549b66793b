/*
 * Reshapes the material form when the material spinner changes. The item's text picks one of three
 * layouts: silica options, a processed-grade spinner, or a free-text grade field. Only "Custom"
 * also shows the free-text material field.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

class MaterialSelectionListener(
    private val etMaterial: EditText,
    private val layoutSilicaOptions: LinearLayout,
    private val layoutGradeWrapper: LinearLayout,
    private val etGrade: EditText,
    private val spinnerGradeProcessed: Spinner,
    private val etGradeProcessedCustom: EditText,
    private val spinnerDryWet: Spinner,
    private val spinnerGrainSize: Spinner,
    private val etGrainSizeCustom: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedItem = parent?.getItemAtPosition(position).toString()
        etMaterial.visibility = if (selectedItem == "Custom") View.VISIBLE else View.GONE
        
        when (selectedItem) {
            "Silica sand" -> {
                layoutSilicaOptions.visibility = View.VISIBLE
                layoutGradeWrapper.visibility = View.GONE
                etGrade.visibility = View.GONE
                spinnerGradeProcessed.visibility = View.GONE
                etGradeProcessedCustom.visibility = View.GONE
            }
            "Crude", "Processed" -> {
                layoutSilicaOptions.visibility = View.GONE
                layoutGradeWrapper.visibility = View.VISIBLE
                etGrade.visibility = View.GONE
                spinnerGradeProcessed.visibility = View.VISIBLE
                // Restores the custom grade field from the spinner's existing choice, since that
                // spinner's own listener only reacts to a change; a null selection reads as "null"
                // and hides it.
                val currentGradeSel = spinnerGradeProcessed.selectedItem.toString()
                etGradeProcessedCustom.visibility = if (currentGradeSel == "custom") View.VISIBLE else View.GONE
            }
            else -> {
                layoutSilicaOptions.visibility = View.GONE
                layoutGradeWrapper.visibility = View.VISIBLE
                etGrade.visibility = View.VISIBLE
                spinnerGradeProcessed.visibility = View.GONE
                etGradeProcessedCustom.visibility = View.GONE
                // Resets both silica-related spinners to their first item and hides the grain-size
                // field directly, without relying on a selection callback.
                spinnerDryWet.setSelection(0)
                spinnerGrainSize.setSelection(0)
                etGrainSizeCustom.visibility = View.GONE
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
