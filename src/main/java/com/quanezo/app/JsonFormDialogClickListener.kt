package com.quanezo.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Holds the dialog's widgets and the JSON object so a click can pass them all to
 * MainActivity.onJsonFormDialogClick, with the clicked view appended last.
 */
class JsonFormDialogClickListener(
    val spinner: Spinner,
    val text: EditText,
    val spinner1: Spinner,
    val spinner2: Spinner,
    val text1: EditText,
    val spinner3: Spinner,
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
    val json: JSONObject,
    val spinner4: Spinner
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Arguments are positional and many share a type, so a swapped spinner or text field would
        // still compile; keep this order matched to that method.
        MainActivity.onJsonFormDialogClick(
            this.spinner, this.text, this.spinner1, this.spinner2, this.text1, this.spinner3,
            this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.text8,
            this.text9, this.text10, this.activity, this.activity1, this.dialog, this.json, this.spinner4, view
        )
    }
}
