package com.quanezo.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog

/**
 * Forwards nineteen text fields, two spinners, the button and the dialog to
 * onButtonFormDialogClick on every click.
 */
class ButtonFormDialogClickListener(
    val s: String,
    val activity: MainActivity,
    val text: EditText,
    val text1: EditText,
    val text2: EditText,
    val text3: EditText,
    val text4: EditText,
    val text5: EditText,
    val spinner: Spinner,
    val text6: EditText,
    val spinner1: Spinner,
    val text7: EditText,
    val text8: EditText,
    val text9: EditText,
    val text10: EditText,
    val text11: EditText,
    val text12: EditText,
    val text13: EditText,
    val text14: EditText,
    val text15: EditText,
    val text16: EditText,
    val text17: EditText,
    val text18: EditText,
    val button: Button,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Most parameters are EditText, so a reordered list compiles but reads the wrong fields;
        // keep this sequence aligned with the method.
        MainActivity.onButtonFormDialogClick(
            this.s, this.activity, this.text, this.text1, this.text2, this.text3,
            this.text4, this.text5, this.spinner, this.text6, this.spinner1,
            this.text7, this.text8, this.text9, this.text10, this.text11,
            this.text12, this.text13, this.text14, this.text15, this.text16,
            this.text17, this.text18, this.button, this.dialog, view
        )
    }
}
