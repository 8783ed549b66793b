/*
 * Reacts to listing type changes by switching which material and grade inputs are visible and
 * resetting inputs that stop applying. "Custom" reveals a cleared material box. "Silica sand"
 * shows the silica options and hides every grade input. "Crude" and "Processed" show the processed
 * grade spinner. Any other type shows the plain grade box and returns the silica spinners to their
 * first item. Each selection, whatever its value, also resets the activity's saved test results
 * through the results button.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

class ListingTypeSelectedListener(
    private val etMaterial: EditText,
    private val layoutSilicaOptions: LinearLayout,
    private val layoutGradeWrapper: LinearLayout,
    private val etGrade: EditText,
    private val spinnerGradeProcessed: Spinner,
    private val etGradeProcessedCustom: EditText,
    private val spinnerDryWet: Spinner,
    private val spinnerGrainSize: Spinner,
    private val etGrainSizeCustom: EditText,
    private val activity: MainActivity,
    private val btnAddResults: Button
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // With a null parent this yields the string "null", which matches no case and falls to the
        // plain grade layout.
        val selected = parent?.getItemAtPosition(position).toString()

        // Update Material visibility & clear custom material
        if (selected == "Custom") {
            etMaterial.visibility = View.VISIBLE
            etMaterial.text.clear()
        } else {
            etMaterial.visibility = View.GONE
        }

        when (selected) {
            "Silica sand" -> {
                layoutSilicaOptions.visibility = View.VISIBLE
                layoutGradeWrapper.visibility = View.GONE
                etGrade.visibility = View.GONE
                spinnerGradeProcessed.visibility = View.GONE
                etGradeProcessedCustom.visibility = View.GONE
                // Clears the grade text so a value typed for another type is not kept while the
                // field is hidden.
                etGrade.setText("")
            }
            "Crude", "Processed" -> {
                layoutSilicaOptions.visibility = View.GONE
                layoutGradeWrapper.visibility = View.VISIBLE
                etGrade.visibility = View.GONE
                spinnerGradeProcessed.visibility = View.VISIBLE
                
                // The custom grade box follows the processed spinner's current item, matched
                // against lowercase "custom", so switching back to Crude restores its earlier
                // state.
                val currentGradeSel = spinnerGradeProcessed.selectedItem.toString()
                etGradeProcessedCustom.visibility = if (currentGradeSel == "custom") View.VISIBLE else View.GONE
            }
            else -> {
                layoutSilicaOptions.visibility = View.GONE
                layoutGradeWrapper.visibility = View.VISIBLE
                etGrade.visibility = View.VISIBLE
                spinnerGradeProcessed.visibility = View.GONE
                etGradeProcessedCustom.visibility = View.GONE

                // Reset silica options
                spinnerDryWet.setSelection(0)
                spinnerGrainSize.setSelection(0)
                etGrainSizeCustom.visibility = View.GONE
            }
        }
        
        // Reset saved test results
        activity.resetAndroidSavedResultsButton(btnAddResults)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
