/*
 * Fills the processed-sample input hints from a per-sample table when a sample is picked. The
 * picked text selects an inner map keyed by field names such as "LValue" or "SiO2", and each
 * EditText's hint becomes "e.g. " plus that value; typed text is left alone.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class SampleSelectionListener(
    private val processedSamplesData: Map<String, Map<String, String>>,
    private val etLValue: EditText,
    private val etAValue: EditText,
    private val etBValue: EditText,
    private val etResidue: EditText,
    private val etProcessedMoisture: EditText,
    private val etWhiteness: EditText,
    private val etProcessedSiO2: EditText,
    private val etProcessedAl2O3: EditText,
    private val etProcessedFe2O3: EditText,
    private val etProcessedTiO2: EditText,
    private val etProcessedLOI: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val sampleName = parent?.getItemAtPosition(position).toString()
        // Unknown samples fall back to the "CUSTOM" entry's values
        val data = processedSamplesData[sampleName] ?: processedSamplesData["CUSTOM"]!!
        
        // A missing or empty value falls back to the built-in default: with data["LValue"] = ""
        // the hint is "e.g. 90.10", and with "46.2" it is "e.g. 46.2".
        etLValue.hint = "e.g. ${data["LValue"]?.takeIf { it.isNotEmpty() } ?: "90.10"}"
        etAValue.hint = "e.g. ${data["AValue"]?.takeIf { it.isNotEmpty() } ?: "0.95"}"
        etBValue.hint = "e.g. ${data["BValue"]?.takeIf { it.isNotEmpty() } ?: "5.70"}"
        etResidue.hint = "e.g. ${data["Residue"]?.takeIf { it.isNotEmpty() } ?: "1.00"}"
        
        etProcessedMoisture.hint = "e.g. ${data["Moisture"]?.takeIf { it.isNotEmpty() } ?: "5.00"}"
        // The Whiteness default, "80+", is a bound rather than a plain number.
        etWhiteness.hint = "e.g. ${data["Whiteness"]?.takeIf { it.isNotEmpty() } ?: "80+"}"
        
        etProcessedSiO2.hint = "e.g. ${data["SiO2"]?.takeIf { it.isNotEmpty() } ?: "45.00"}"
        etProcessedAl2O3.hint = "e.g. ${data["Al2O3"]?.takeIf { it.isNotEmpty() } ?: "31.11"}"
        etProcessedFe2O3.hint = "e.g. ${data["Fe2O3"]?.takeIf { it.isNotEmpty() } ?: "0.90"}"
        etProcessedTiO2.hint = "e.g. ${data["TiO2"]?.takeIf { it.isNotEmpty() } ?: "1.80"}"
        etProcessedLOI.hint = "e.g. ${data["LOI"]?.takeIf { it.isNotEmpty() } ?: "13.54"}"
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
