/*
 * Holds a listing form together with a JSONObject and forwards both on click to
 * MainActivity.onJsonFormDialogClick; unlike the plain form listener it has no type spinner or
 * target view.
 */
package com.quanezo.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * The JSONObject is captured by reference, so the handler sees any changes made to it after
 * construction.
 */
class JsonFormDialogClickListener(
    val spinnerMaterial: Spinner,
    val etMaterial: EditText,
    val spinnerDryWet: Spinner,
    val spinnerGrainSize: Spinner,
    val etGrainSizeCustom: EditText,
    val spinnerGradeProcessed: Spinner,
    val etGradeProcessedCustom: EditText,
    val etGrade: EditText,
    val etQty: EditText,
    val etPrice: EditText,
    val etPlace: EditText,
    val etMapPlace: EditText,
    val etCompany: EditText,
    val etContact: EditText,
    val etMobile: EditText,
    val activity: MainActivity,
    val context: MainActivity,
    val dialog: AlertDialog,
    val json: JSONObject,
    val spinnerPriceType: Spinner
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Same-typed neighbors such as the EditTexts must stay in the handler's parameter order;
        // the clicked view goes last.
        MainActivity.onJsonFormDialogClick(
            this.spinnerMaterial, this.etMaterial, this.spinnerDryWet, this.spinnerGrainSize, this.etGrainSizeCustom, this.spinnerGradeProcessed,
            this.etGradeProcessedCustom, this.etGrade, this.etQty, this.etPrice, this.etPlace, this.etMapPlace, this.etCompany,
            this.etContact, this.etMobile, this.activity, this.context, this.dialog, this.json, this.spinnerPriceType, view
        )
    }
}
