package com.quanezo.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog

/**
 * targetView is a view captured when the listener is built, separate from the clicked view that
 * onClick passes as the final argument.
 */
class FormDialogViewClickListener(
    val spinner: Spinner,
    val spinner1: Spinner,
    val text: EditText,
    val spinner2: Spinner,
    val spinner3: Spinner,
    val text1: EditText,
    val spinner4: Spinner,
    val text2: EditText,
    val text3: EditText,
    val text4: EditText,
    val text5: EditText,
    val text6: EditText,
    val text7: EditText,
    val text8: EditText,
    val text9: EditText,
    val text10: EditText,
    val activity: MainActivity,
    val activity1: MainActivity,
    val dialog: AlertDialog,
    val spinner5: Spinner,
    val targetView: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Many arguments share a type, so reordering them still compiles; this order must match
        // onFormDialogViewClick.
        MainActivity.onFormDialogViewClick(
            this.spinner, this.spinner1, this.text, this.spinner2, this.spinner3, this.text1,
            this.spinner4, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7,
            this.text8, this.text9, this.text10, this.activity, this.activity1, this.dialog,
            this.spinner5, this.targetView, view
        )
    }
}
