/*
 * Robolectric tests that launch MainActivity against a StubServer with users alice and bob. They
 * cover the first screen, sign-in, account switching, the language choice, the dashboard text and
 * the notification settings. Each test drives the UI through the AppTestBase helpers and then
 * reads the result back from the QuaneZoSess preferences, from Robolectric shadows (toasts,
 * started services, permission requests, WebView JavaScript) or from the widgets themselves.
 */
package com.quanezo.app

import android.Manifest
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest : AppTestBase() {

    /**
     * Parses the saved_accounts preference as a JSON array and returns its objects in stored
     * order; a missing key reads as "[]" and so gives an empty list.
     */
    private fun accounts() = JSONArray(prefs.getString("saved_accounts", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Opens the settings page first so the spinner is bound, then settles after the selection so
     * the listener and any work it posts finish before the caller asserts.
     */
    private fun select(activity: MainActivity, spinnerId: Int, position: Int) {
        page(activity, R.id.btnTabSettings).findViewById<Spinner>(spinnerId).setSelection(position)
        settle(activity)
    }

    @Test
    fun startShowsFourPagesAsksPermissionsAndSignIn() {
        val activity = launch()
        assertEquals(4, activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        // Only the last permission request is read, so both permissions must be asked for in one
        // request and in this order.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION), asked)
        // A fresh start with no session shows the sign-in dialog and has started no service yet.
        assertTrue(dialog().isShowing)
        assertNull(shadowOf(app).nextStartedService)
        // The support tab maps to page index 2 of the four pages.
        activity.findViewById<Button>(R.id.btnTabSupport).performClick()
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }

    @Test
    fun signInStoresSessionAndAccountsAndStartsService() {
        val activity = launch()
        signIn(activity, "alice", "pw-alice")
        val aliceCookie = prefs.getString("session_cookie", null)!!
        assertTrue(aliceCookie.startsWith("session="))
        assertEquals("alice", prefs.getString("logged_username", null))
        // Signing in is expected to start NotificationService; nextStartedService reads the
        // earliest start that Robolectric recorded.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(dialog().isShowing)
        // alice signs in again after bob, yet the saved list keeps her once and first, so a
        // repeated sign-in must update her entry rather than append a new one.
        signIn(activity, "bob", "pw-bob")
        signIn(activity, "alice", "pw-alice")
        assertEquals(listOf("alice", "bob"), accounts().map { it.getString("username") })
        // The saved entry holds the same cookie as the active session preference, and
        // notifications default to on.
        assertEquals(prefs.getString("session_cookie", null), accounts()[0].getString("session_cookie"))
        assertTrue(accounts()[0].getBoolean("notifications_enabled"))
    }

    @Test
    fun signInRefusesEmptyFieldsAndWrongPassword() {
        val activity = launch()
        // An empty password and a wrong password each give their own toast; neither stores a
        // cookie, and the dialog stays open.
        signIn(activity, "alice", "")
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast())
        signIn(activity, "alice", "wrong")
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("session_cookie", null))
        assertTrue(dialog().isShowing)
    }

    @Test
    fun accountSpinnerListsActiveFirstAndSwitches() {
        val activity = launch()
        signIn(activity, "alice", "pw-alice")
        val aliceCookie = prefs.getString("session_cookie", null)
        signIn(activity, "bob", "pw-bob")
        val spinner = page(activity, R.id.btnTabSettings).findViewById<Spinner>(R.id.spinnerAccounts)
        // bob signed in last, so as the active account he heads the list.
        assertEquals(listOf("bob", "alice"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Position 1 is alice; choosing her brings back her stored cookie and moves her to the top
        // of the list.
        select(activity, R.id.spinnerAccounts, 1)
        assertEquals("alice", prefs.getString("logged_username", null))
        assertEquals(aliceCookie, prefs.getString("session_cookie", null))
        assertEquals("alice", spinner.getItemAtPosition(0))
        // Reselecting the active account switches nothing.
        prefs.edit().putString("session_cookie", "changed").commit()
        // A sentinel cookie is written first, so if the listener switched accounts the value would
        // change; position 0 of this list is alice, who is already active.
        AccountSpinnerListener(listOf("alice", "bob"), activity).onItemSelected(spinner, null, 0, 0)
        assertEquals("changed", prefs.getString("session_cookie", null))
    }

    @Test
    fun languageSpinnerRelabelsButtonsOnlyOnChange() {
        // The language is stored before launch, so the first layout already carries the gu labels.
        prefs.edit().putString("app_language", "gu").commit()
        val activity = launch()
        assertEquals("ડેશબોર્ડ", activity.findViewById<Button>(R.id.btnTabDashboard).text)
        // Position 1 maps to hi, the same code order that the direct listener call below uses.
        select(activity, R.id.spinnerLanguage, 1)
        assertEquals("hi", prefs.getString("app_language", null))
        assertEquals("डैशबोर्ड", activity.findViewById<Button>(R.id.btnTabDashboard).text)
        assertEquals("लिस्टिंग जोड़ें", page(activity, R.id.btnTabMarketplace).findViewById<Button>(R.id.btnAddListing).text)
        // The marketplace WebView is told of the change through changeLanguage with the new code.
        assertTrue(shadowOf(activity.wvMarketMap).lastEvaluatedJavascript.contains("changeLanguage('hi')"))
        // Toasts are cleared and hi is chosen again while it is already current; a toast count of
        // zero shows that the listener does nothing when nothing changes.
        ShadowToast.reset()
        LanguageSpinnerListener(arrayOf("en", "hi", "gu"), activity).onItemSelected(null, null, 1, 0)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun dashboardListsLabelsInComparatorOrder() {
        // Three labels: Idle with one stopped bot, Full with a running logged-in dc bot and a
        // stopped royalty bot, and Half with one running royalty bot that has no logged_in key.
        val bots = JSONArray()
            .put(JSONObject().put("label", "Idle").put("bot_type", "dc").put("running", false))
            .put(JSONObject().put("label", "Full").put("bot_type", "dc").put("running", true).put("logged_in", true))
            .put(JSONObject().put("label", "Full").put("bot_type", "royalty").put("running", false))
            .put(JSONObject().put("label", "Half").put("bot_type", "royalty").put("running", true))
        // Posts alice's status before launch, so the dashboard can show it once she signs in.
        post("/stub/status", JSONObject().put("username", "alice").put("agent_online", true).put("bots", bots))
        val activity = launch()
        signIn(activity, "alice", "pw-alice")
        // One line per label, with bot_type upper-cased and a missing logged_in shown as logged
        // out; the order Full, Half, Idle is neither the input order nor alphabetical, so it comes
        // from the app's comparator.
        assertEquals(
            "Agent: Online\nFull | DC: running, logged in | ROYALTY: stopped, logged out\n" +
                "Half | ROYALTY: running, logged out\nIdle | DC: stopped, logged out",
            page(activity, R.id.btnTabDashboard).findViewById<TextView>(R.id.tvDashboard).text.toString()
        )
    }

    @Test
    fun notificationSettingsWriteTheServicePreferences() {
        val activity = launch()
        // Background starts checked and is clicked off; the other three start unchecked and are
        // clicked on, and no save button is needed for any of them.
        val background = page(activity, R.id.btnTabSettings).findViewById<CheckBox>(R.id.cbNotifyBackground)
        assertTrue(background.isChecked)
        background.performClick()
        for (id in listOf(R.id.cbSilent, R.id.cbSilentMarket, R.id.cbInterval)) activity.findViewById<CheckBox>(id).performClick()
        activity.findViewById<EditText>(R.id.etNotifyInterval).setText("15")
        assertFalse(prefs.getBoolean("notify_background_accounts", true))
        for (key in listOf("silent_notifications", "silent_market_notifications", "interval_notifications_enabled")) assertTrue(prefs.getBoolean(key, false))
        // The interval text is stored as the int 15; when absent it would read as 10.
        assertEquals(15, prefs.getInt("notify_interval", 10))
    }
}
