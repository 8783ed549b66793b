/*
 * Maps a spinner position to a language code, and when it differs from the saved one, stores it,
 * reapplies the native UI, pushes it to the market WebView if one exists, and shows a toast.
 */
package com.quanezo.app

import android.view.View
import android.widget.AdapterView
import android.widget.Toast

class LanguageSpinnerListener(
    private val langCodes: Array<String>,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val newLang = langCodes[position]
        // With nothing saved the current value counts as "en", so picking "en" then does nothing.
        val currentLang = activity.prefs.getString("app_language", "en")

        // Selecting the already active language, including the selection the spinner reports when
        // it first shows it, skips every step below.
        if (newLang != currentLang) {
            // Save the new language
            activity.prefs.edit().putString("app_language", newLang).apply()

            // Instantly update native Android UI
            activity.applyLanguageToUI(newLang)

            // Instantly update the Market Web Interface, if its WebView has been created yet
            val marketMap = try {
                // Reading an unset lateinit property throws UninitializedPropertyAccessException,
                // which is turned into null here.
                activity.wvMarketMap
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (marketMap != null) {
                // Stores the code under market_lang first, then calls changeLanguage only if the
                // page defines it.
                val jsLang = "localStorage.setItem('market_lang', '$newLang'); if(typeof changeLanguage === 'function') changeLanguage('$newLang');"
                marketMap.evaluateJavascript(jsLang, null)
            }

            Toast.makeText(activity, "Language updated. UI and Notifications will now use the new language.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
