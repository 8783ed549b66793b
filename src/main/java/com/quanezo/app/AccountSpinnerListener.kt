/*
 * Maps a spinner selection to an account username and asks the activity to switch accounts only
 * when that name differs from the saved logged-in one.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView

class AccountSpinnerListener(
    private val accountUsernames: List<String>,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes accountUsernames directly, so the list must be in the same order as
        // the spinner's items.
        val selectedUsername = accountUsernames[position]
        val currentLoggedIn = activity.prefs.getString("logged_username", null)

        if (selectedUsername != currentLoggedIn) {
            activity.switchActiveAccount(selectedUsername)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
