/*
 * Carries a search dialog's text fields, checkboxes and fixed strings, and forwards them on click
 * to MainActivity.onCheckBoxDialogClick along with the clicked view.
 */
package com.quanezo.app

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class CheckBoxDialogClickListener(
    val etMaterial: EditText,
    val etGrade: EditText,
    val etPlace: EditText,
    val etRadiusKm: EditText,
    val cbSell: CheckBox,
    val activity: MainActivity,
    val dialog: AlertDialog,
    val cbBuy: CheckBox,
    val cbMatchGrade: CheckBox,
    val cbMatchDryWet: CheckBox,
    val cbMatchGrainSize: CheckBox,
    val cbOnlyWithResults: CheckBox,
    val cookie: String,
    val dryWet: String,
    val grainSize: String,
    val context: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // activity and context are the same type but fill separate parameters; cookie, dryWet and
        // grainSize are fixed at construction, while checkbox and text values stay readable
        // through the widgets.
        MainActivity.onCheckBoxDialogClick(
            this.etMaterial, this.etGrade, this.etPlace, this.etRadiusKm, this.cbSell, this.activity, this.dialog,
            this.cbBuy, this.cbMatchGrade, this.cbMatchDryWet, this.cbMatchGrainSize, this.cbOnlyWithResults, this.cookie, this.dryWet, this.grainSize,
            this.context, view
        )
    }
}
