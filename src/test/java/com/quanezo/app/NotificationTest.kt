/*
 * Checks NotificationService under Robolectric against the stub server: each test seeds an
 * account's bot status, chat or alerts through the /stub/ routes, signs accounts in through
 * MainActivity and then lets the service poll. It then compares the posted notices and the saved
 * notification history with the expected ones. The last test sends the Intents a notice tap would
 * carry to MainActivity and checks which page, dialog or URL each one opens. Prefs written between
 * polls show that the service reads its settings at poll time.
 */
package com.quanezo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTestBase() {

    private val ack = JSONObject().put("code", "DC123").put("label", "Unit1").put("bot_type", "dc").put("time_str", "10:00").put("weight", "20")
    /**
     * A running bot with a break message and one pending item gives both the "on Break" notice and
     * "Pending: 1" in the summary.
     */
    private val onBreak = JSONObject().put("label", "Unit1").put("bot_type", "dc").put("running", true).put("human_break_msg", "Lunch - back at 2").put("pending", 1)

    /**
     * The stub replaces the account's whole status on each call, so every call resends the ack and
     * the bot, and only agent_online changes.
     */
    private fun status(user: String, agentOnline: Boolean, bots: JSONArray = JSONArray().put(onBreak)) =
        post("/stub/status", JSONObject().put("username", user).put("agent_online", agentOnline).put("ack_history", JSONArray().put(ack)).put("bots", bots))

    /**
     * The stub never clears its unread list, so this alert comes back on every poll, and only the
     * app can stop it from showing twice.
     */
    private fun geoMatch(user: String) = post("/stub/notify", JSONObject().put("username", user).put("type", "geo_match")
        .put("title", "Marketplace Match Alert!").put("body", "New listing matches your criteria!").put("item_id", "4"))

    /** Title and text of every posted notice but the service's own. */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + " | " + it.extras.getCharSequence(Notification.EXTRA_TEXT) }
        .filter { !it.startsWith("QuaneZo Service") && !it.startsWith("QuaneZo Activity") }

    /**
     * Calls the private pollUpdates on the test thread, so its notices are posted before the next
     * line runs; the method name must match the service.
     */
    private fun poll(service: NotificationService) =
        NotificationService::class.java.getDeclaredMethod("pollUpdates").apply { isAccessible = true }.invoke(service)

    /**
     * Only create() is called, never startCommand, so these tests drive every poll themselves.
     */
    private fun signedInService(vararg users: String): NotificationService {
        val activity = launch()
        for (user in users) signIn(activity, user, "pw-$user")
        return Robolectric.buildService(NotificationService::class.java).create().get()
    }

    @Test
    fun serviceStartedPostsNoticesForEveryAccount() {
        // Only this test turns this on, and only here does the expected list hold a "Status
        // Summary" notice.
        prefs.edit().putBoolean("interval_notifications_enabled", true).commit()
        status("alice", agentOnline = true)
        geoMatch("alice")
        post("/stub/chat", JSONObject().put("username", "bob").put("msg", "Hello bob"))
        val activity = launch()
        signIn(activity, "alice", "pw-alice")
        signIn(activity, "bob", "pw-bob")
        val controller = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        // The service's own schedule polls first after 5 s; bob, whose chat ends a poll, comes last.
        val deadline = System.currentTimeMillis() + 20000
        // A timeout does not fail the test here; the assertEquals below then reports what is
        // missing.
        while (!notices().any { it.endsWith("Hello bob") } && System.currentTimeMillis() < deadline) Thread.sleep(200)
        controller.destroy()
        // Marks alice's agent offline so that the poll below posts the "PC App Offline" notice.
        status("alice", agentOnline = false)
        poll(controller.get())
        // With two accounts signed in, each notice names its account, e.g. "QuaneZo [alice]"; the
        // one-account tests expect the plain "QuaneZo".
        val expected = listOf(
            "QuaneZo [alice] | [Unit1 | DC Pass]", "QuaneZo [alice] | QuaneZo on Break (Unit1)",
            "[alice] QuaneZo Status Summary | Agent: Online | Acks: 0 | Pending: 1", "QuaneZo [alice] | Marketplace Match Alert!",
            "QuaneZo [bob] | Hello bob", "[alice] ⚠ QuaneZo PC App Offline | Check your PC power and internet connection."
        )
        // Both lists are sorted because this test does not fix the order of the notices.
        assertEquals(expected.sorted(), notices().sorted())
        val history = JSONArray(prefs.getString("notification_history", "[]"))
        assertEquals(expected.size, history.length())
        // Index 0 holds the offline notice, the last one posted, so the newest entry comes first.
        assertEquals("⚠ QuaneZo PC App Offline", history.getJSONObject(0).getString("title"))
    }

    @Test
    fun silentSettingsMuteAndNoNoticeShowsTwice() {
        status("alice", agentOnline = true)
        geoMatch("alice")
        val service = signedInService("alice")
        // Both silent flags are set before the first poll, so the ack, the break and the geo match
        // all arrive muted.
        prefs.edit().putBoolean("silent_notifications", true).putBoolean("silent_market_notifications", true).commit()
        poll(service)
        assertEquals(emptyList<String>(), notices())
        prefs.edit().putBoolean("silent_notifications", false).putBoolean("silent_market_notifications", false).commit()
        // Two polls with sound back on: a notice shown twice would show up here as a duplicate.
        poll(service)
        poll(service)
        // The muted ack and geo match stay seen; the break, still on, is announced once.
        assertEquals(listOf("QuaneZo | QuaneZo on Break (Unit1)"), notices())
    }

    @Test
    fun noticesTranslatedForHindi() {
        geoMatch("alice")
        val service = signedInService("alice")
        // The language is set after the service is created and still applies, so the poll reads
        // it.
        prefs.edit().putString("app_language", "hi").commit()
        poll(service)
        assertEquals(listOf("QuaneZo | मार्केटप्लेस मैच अलर्ट!"), notices())
    }

    @Test
    fun notificationTapsOpenTheirScreens() {
        status("alice", agentOnline = true)
        post("/stub/chat", JSONObject().put("username", "alice").put("msg", "Welcome"))
        signedInService("alice", "bob")
        // This overwrites the history the polls wrote, so the dialog can only show this one entry.
        prefs.edit().putString("notification_history", JSONArray().put(JSONObject().put("title", "Break Over (Unit1)").put("body", "Resuming")).toString()).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("target_screen", "notification_history_alice")).setup()
        val activity = controller.get()
        settle(activity)
        assertEquals("alice", prefs.getString("logged_username", null))
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("Break Over (Unit1)\nResuming"))

        // newIntent reuses the running activity; support is page 2, and the chat line comes from
        // the stub's "admin" sender.
        controller.newIntent(Intent().putExtra("select_support_tab", true))
        settle(activity)
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("admin: Welcome", activity.findViewById<TextView>(R.id.tvSupport).text.toString())

        // Item 7 need not exist; the id only passes through to the WebView as the focus query.
        controller.newIntent(Intent().putExtra("target_screen", "marketplace").putExtra("focus_item_id", "7"))
        settle(activity)
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(server.baseUrl + "/marketplace?focus=7", shadowOf(activity.wvMarketMap).lastLoadedUrl)

        // agent_online is left out, and bots too, so the stub stores false and an empty list; a
        // second ack, DC124, is added.
        post("/stub/status", JSONObject().put("username", "alice").put("ack_history", JSONArray().put(ack).put(JSONObject(ack.toString()).put("code", "DC124"))))
        controller.newIntent(Intent().putExtra("target_screen", "ack_history").putExtra("highlight_code", "DC124").putExtra("highlight_label", "Unit1"))
        settle(activity)
        val text = (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as TextView).text.toString()
        // Only the entry whose code and label match the highlight extras gets the "▶ " mark.
        assertEquals("[Unit1 | DC] DC123  10:00\n▶ [Unit1 | DC] DC124  10:00", text)
    }
}
