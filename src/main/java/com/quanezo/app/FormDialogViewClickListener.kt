/*
 * Holds the full listing form, with type, material, dry/wet, grain size, grade and price-type
 * spinners plus text fields and a target view, and forwards it on click to
 * MainActivity.onFormDialogViewClick.
 */
package com.quanezo.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog

/**
 * targetView is fixed when the listener is built and is separate from the view that receives the
 * click.
 */
class FormDialogViewClickListener(
    val spinnerType: Spinner,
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
    val spinnerPriceType: Spinner,
    val targetView: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Argument order must match the handler exactly because many neighbors share the EditText
        // or Spinner type; the clicked view goes last.
        MainActivity.onFormDialogViewClick(
            this.spinnerType, this.spinnerMaterial, this.etMaterial, this.spinnerDryWet, this.spinnerGrainSize, this.etGrainSizeCustom,
            this.spinnerGradeProcessed, this.etGradeProcessedCustom, this.etGrade, this.etQty, this.etPrice, this.etPlace, this.etMapPlace,
            this.etCompany, this.etContact, this.etMobile, this.activity, this.context, this.dialog,
            this.spinnerPriceType, this.targetView, view
        )
    }
}
