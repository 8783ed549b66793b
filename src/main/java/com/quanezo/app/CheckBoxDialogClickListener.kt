package com.quanezo.app

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * On click, hands four text fields, six checkboxes, three strings and the dialog to
 * onCheckBoxDialogClick; same-typed values must keep that method's order.
 */
class CheckBoxDialogClickListener(
    val text: EditText,
    val text1: EditText,
    val text2: EditText,
    val text3: EditText,
    val box: CheckBox,
    val activity: MainActivity,
    val dialog: AlertDialog,
    val box1: CheckBox,
    val box2: CheckBox,
    val box3: CheckBox,
    val box4: CheckBox,
    val box5: CheckBox,
    val s: String,
    val s1: String,
    val s2: String,
    val activity1: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.onCheckBoxDialogClick(
            this.text, this.text1, this.text2, this.text3, this.box, this.activity, this.dialog,
            this.box1, this.box2, this.box3, this.box4, this.box5, this.s, this.s1, this.s2,
            this.activity1, view
        )
    }
}
