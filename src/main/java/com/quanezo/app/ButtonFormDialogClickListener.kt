/*
 * Captures a material label, the activity, a form of grain, sample, processed-chemistry, color and
 * residue fields, and the triggering button and its dialog, then forwards them all on click to
 * MainActivity.onButtonFormDialogClick.
 */
package com.quanezo.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog

/**
 * Only widget references are stored, not their text, so anything read from these fields reflects
 * what the user has entered at click time.
 */
class ButtonFormDialogClickListener(
    val material: String,
    val activity: MainActivity,
    val etGrain1: EditText,
    val etGrain2: EditText,
    val etGrain3: EditText,
    val etGrain4: EditText,
    val etGrain5: EditText,
    val etGrain6: EditText,
    val spinnerSample: Spinner,
    val etSampleName: EditText,
    val spinnerResidueMesh: Spinner,
    val etProcessedSiO2: EditText,
    val etProcessedAl2O3: EditText,
    val etProcessedFe2O3: EditText,
    val etProcessedTiO2: EditText,
    val etProcessedCaO: EditText,
    val etProcessedLOI: EditText,
    val etProcessedMoisture: EditText,
    val etWhiteness: EditText,
    val etLValue: EditText,
    val etAValue: EditText,
    val etBValue: EditText,
    val etResidue: EditText,
    val button: Button,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Many arguments share the EditText type, so swapping two compiles but mixes fields; the
        // order must match the handler's parameter list exactly, with the clicked view last.
        MainActivity.onButtonFormDialogClick(
            this.material, this.activity, this.etGrain1, this.etGrain2, this.etGrain3, this.etGrain4,
            this.etGrain5, this.etGrain6, this.spinnerSample, this.etSampleName, this.spinnerResidueMesh,
            this.etProcessedSiO2, this.etProcessedAl2O3, this.etProcessedFe2O3, this.etProcessedTiO2, this.etProcessedCaO,
            this.etProcessedLOI, this.etProcessedMoisture, this.etWhiteness, this.etLValue, this.etAValue,
            this.etBValue, this.etResidue, this.button, this.dialog, view
        )
    }
}
