/*
 * Runs as a foreground service that polls a server every 15 seconds on one background thread and
 * turns the JSON it returns into Android notifications. Each poll walks a list of accounts and,
 * for each cookie, fetches a status snapshot and a support-chat log. The check methods compare
 * each snapshot with markers kept in the preferences file, such as seen ack codes, seen unread
 * hashes, last break text, last agent and site state, last interval time and chat count. They post
 * a banner only when something changed. The show methods build a tap intent into MainActivity,
 * record the entry in a capped history list and post on one of six channels, which onCreate
 * creates first.
 */
package com.quanezo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * A started service that cannot be bound. Its lifetime runs from onCreate (preferences, channels,
 * foreground banner) through onStartCommand (polling) to onDestroy (stop polling).
 */
class NotificationService : Service() {

    /**
     * Assigned in onCreate before any other member runs. It is both the source of session data and
     * the store for every dedupe marker, so whatever else opens the same file shares that state.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Read again on each access, so a new "base_url" saved elsewhere takes effect on the next
     * request without restarting the service.
     */
    private val baseUrl: String get() = prefs.getString("base_url", "https://server.example") ?: "https://server.example"
    /**
     * Null while not polling. Only startPolling and stopPolling write it, and every replacement
     * shuts the old executor down first, so at most one poll loop runs.
     */
    private var scheduler: ScheduledExecutorService? = null
    // Added to the clock for banner ids and request codes, so banners posted in the same
    // millisecond still differ.
    private var bannerSeq = 0

    override fun onCreate() {
        super.onCreate()
        // Preferences must be ready before the foreground banner, because
        // showForegroundNotification calls translateNotification, which reads the language
        // setting.
        prefs = getSharedPreferences("QuaneZoSess", Context.MODE_PRIVATE)
        createServiceChannel()
        showForegroundNotification()
    }

    /**
     * Every start request, including a system restart, rebuilds the executor through startPolling,
     * so repeated starts don't stack loops. START_STICKY asks the system to recreate the service
     * with a null intent after it is killed, and this method ignores the intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startPolling()
        return START_STICKY
    }

    override fun onDestroy() {
        stopPolling()
        super.onDestroy()
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Channels exist only from Android 8 onward; on older versions the builders' channel ids are
     * ignored and these light, vibration and importance settings don't apply. Each id here must
     * match a builder id below exactly. Once a channel exists, the system keeps its importance and
     * vibration, so creating it again with other values on a later start does not change them.
     */
    private fun createServiceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("SERVICE_CHANNEL", "QuaneZo Background Sync", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps the app synchronized with the server for live notifications."
            }
            nm.createNotificationChannel(channel)

            // Used by every pass, break and mirrored banner and by their group summaries.
            val ackChannel = NotificationChannel("ACK_PASS_CHANNEL_V2", "Pass Acknowledgements", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for successful pass acknowledgements"
                enableLights(true)
                lightColor = Color.GREEN
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
            }
            nm.createNotificationChannel(ackChannel)

            val chatChannel = NotificationChannel("SUPPORT_CHAT_CHANNEL", "Support Chat", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for support chat messages"
            }
            nm.createNotificationChannel(chatChannel)

            val marketChannel = NotificationChannel("MARKETPLACE_ALERTS_CHANNEL", "Marketplace Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for marketplace match alerts"
                enableLights(true)
                lightColor = Color.BLUE
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300)
            }
            nm.createNotificationChannel(marketChannel)

            val warningChannel = NotificationChannel("WARNING_ALERTS_CHANNEL", "Account Warnings", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications for login, password, or security alerts"
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
            }
            nm.createNotificationChannel(warningChannel)

            // Low importance with vibration off, so the periodic summaries arrive quietly, unlike
            // the other alert channels.
            val intervalChannel = NotificationChannel("INTERVAL_STATUS_CHANNEL_V2", "Interval Status Updates", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Periodic status updates for active scraper bots"
                enableLights(true)
                lightColor = Color.CYAN
                enableVibration(false)
            }
            nm.createNotificationChannel(intervalChannel)
        }
    }

    /**
     * Replaces fixed English phrases with Hindi ("hi") or Gujarati ("gu") text according to
     * "app_language". Any other value returns the text unchanged. Replacement works on substrings,
     * so a phrase inside a longer string is translated and the rest is kept: "QuaneZo Warning
     * [name]" keeps its " [name]" suffix. Text that matches no phrase, as most server-sent bodies
     * do, passes through as sent. Only the foreground, marketplace, warning, agent-status and chat
     * paths call this, so ack and interval banners stay in English.
     */
    private fun translateNotification(text: String): String {
        val lang = prefs.getString("app_language", "en") ?: "en"
        if (lang == "en") return text
        var translated = text
        if (lang == "hi") {
            translated = translated.replace("Syncing live updates in background...", "बैकग्राउंड में लाइव अपडेट सिंक हो रहे हैं...")
            translated = translated.replace("Marketplace Match Alert!", "मार्केटप्लेस मैच अलर्ट!")
            translated = translated.replace("Login Alert", "लॉगिन अलर्ट")
            translated = translated.replace("Session Expired", "सत्र समाप्त हो गया")
            translated = translated.replace("Please log in again.", "कृपया फिर से लॉगिन करें।")
            translated = translated.replace("Bot Stopped", "बॉट रुक गया")
            translated = translated.replace("Agent Offline", "एजेंट ऑफलाइन")
            translated = translated.replace("Agent is currently disconnected.", "एजेंट वर्तमान में डिस्कनेक्ट हो गया है।")
            translated = translated.replace("New listing matches your criteria!", "नई लिस्टिंग आपके मापदंड से मेल खाती है!")
            translated = translated.replace("Action Required: Mobile Verification", "कार्रवाई आवश्यक है: मोबाइल सत्यापन")
            translated = translated.replace("QuaneZo Warning", "QuaneZo चेतावनी")
        } else if (lang == "gu") {
            translated = translated.replace("Syncing live updates in background...", "પૃષ્ઠભૂમિમાં લાઇવ અપડેટ્સ સિંક થઈ રહ્યાં છે...")
            translated = translated.replace("Marketplace Match Alert!", "માર્કેટપ્લેસ મેચ એલર્ટ!")
            translated = translated.replace("Login Alert", "લૉગિન એલર્ટ")
            translated = translated.replace("Session Expired", "સત્ર સમાપ્ત થઈ ગયું")
            translated = translated.replace("Please log in again.", "કૃપા કરીને ફરીથી લૉગિન કરો.")
            translated = translated.replace("Bot Stopped", "બોટ બંધ થઈ ગયો")
            translated = translated.replace("Agent Offline", "એજન્ટ ઓફલાઇન")
            translated = translated.replace("Agent is currently disconnected.", "એજન્ટ હાલમાં ડિસ્કનેક્ટ થયેલ છે.")
            translated = translated.replace("New listing matches your criteria!", "નવી લિસ્ટિંગ તમારા માપદંડ સાથે મેળ ખાય છે!")
            translated = translated.replace("Action Required: Mobile Verification", "ક્રિયા જરૂરી છે: મોબાઇલ ચકાસણી")
            translated = translated.replace("QuaneZo Warning", "QuaneZo ચેતવણી")
        }
        return translated
    }

    /**
     * Builds the persistent banner that keeps the service in the foreground. CLEAR_TOP with
     * SINGLE_TOP makes a tap bring the existing MainActivity to the top instead of stacking a new
     * copy.
     */
    private fun showForegroundNotification() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "SERVICE_CHANNEL")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("QuaneZo Service")
            .setContentText(translateNotification("Syncing live updates in background..."))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pendingIntent)
            .setOngoing(true)

        // From Android 10 the foreground type is passed explicitly and has to agree with the type
        // declared for the service in the manifest; older versions take no type. Id 9999 belongs
        // to this banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(9999, builder.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(9999, builder.build())
        }
    }

    /**
     * The first poll runs 5 s after start. With a fixed delay, each later poll starts 15 s after
     * the previous one finishes, so slow requests (up to 8 s to connect and 8 s to read, two calls
     * per account) stretch the cycle instead of overlapping runs. The executor has one thread, and
     * pollUpdates is the only caller of the check and show methods, so bannerSeq is touched only
     * from that thread.
     */
    private fun startPolling() {
        // Stops any running loop first, so a second onStartCommand doesn't leave two executors
        // polling.
        stopPolling()
        scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler?.scheduleWithFixedDelay({
            pollUpdates()
        }, 5, 15, TimeUnit.SECONDS)
    }

    /**
     * shutdownNow interrupts a poll in progress and drops the pending one. A shut-down executor
     * can't be reused, so the field is cleared for startPolling to create a new one.
     */
    private fun stopPolling() {
        scheduler?.shutdownNow()
        scheduler = null
    }

    /**
     * Runs one poll cycle. It builds the list of (username, cookie) pairs, then, for each pair
     * that has a cookie, runs the status checks in a fixed order followed by the chat check.
     * Failures stay within a single request: a bad status body skips only that account's status
     * checks, and its chat check still runs.
     */
    private fun pollUpdates() {
        val notifyAll = prefs.getBoolean("notify_background_accounts", true)
        // Without a cookie for the active session nothing is polled at all, even when saved
        // accounts carry their own cookies.
        val activeCookie = prefs.getString("session_cookie", null) ?: return
        val activeUsername = prefs.getString("logged_username", "Unknown") ?: "Unknown"

        val accountsToPoll = mutableListOf<Pair<String, String>>()
        // With "notify_background_accounts" on, the saved list decides who is polled. The active
        // user is included whenever listed there, and other entries are included unless
        // "notifications_enabled" is false. Each entry brings its own cookie, which may be empty.
        // A malformed list is dropped silently, leaving the list empty.
        if (notifyAll) {
            val savedJson = prefs.getString("saved_accounts", "[]") ?: "[]"
            try {
                val array = JSONArray(savedJson)
                for (i in 0 until array.length()) {
                    val acc = array.getJSONObject(i)
                    val username = acc.optString("username", "Unknown")
                    if (username == activeUsername || acc.optBoolean("notifications_enabled", true)) {
                        accountsToPoll.add(Pair(username, acc.optString("session_cookie", "")))
                    }
                }
            } catch (_: Exception) {}
        }

        // Fallback when the setting is off, when the saved list is empty or unreadable, or when
        // every entry opted out: only the active session is polled, with its own cookie.
        if (accountsToPoll.isEmpty()) {
            accountsToPoll.add(Pair(activeUsername, activeCookie))
        }

        // Titles carry the username only when more than one account is polled, so a single-account
        // user sees plain "QuaneZo" headers.
        val showUsername = accountsToPoll.size > 1

        for ((username, cookie) in accountsToPoll) {
            // Saved accounts with no stored cookie are skipped without a request.
            if (cookie.isEmpty()) continue

            // The millisecond query parameter makes every URL unique. Together with the no-cache
            // headers in apiCall, this keeps a cached status from being reused.
            val statusResult = apiCall("$baseUrl/api/status_all?t=${System.currentTimeMillis()}", cookie)
            if (statusResult.success && statusResult.code == 200) {
                try {
                    val body = statusResult.body.trim()
                    // Only a body that looks like a JSON object is parsed. Anything else, such as
                    // an HTML page served with 200, skips this account's status checks without
                    // throwing.
                    if (body.startsWith("{")) {
                        val json = JSONObject(body)
                        val ackHistory = json.optJSONArray("ack_history") ?: JSONArray()
                        // Read once per account, so every check in this pass sees the same
                        // settings. silentNotif mutes ack and break banners and silentMarket mutes
                        // geo matches. Telegram mirrors, bot warnings, site and agent changes and
                        // chat are posted regardless.
                        val silentNotif = prefs.getBoolean("silent_notifications", false)
                        val silentMarket = prefs.getBoolean("silent_market_notifications", false)
                        
                        // 1. Process Acknowledged History
                        checkAckNotifications(username, ackHistory, silentNotif, showUsername)

                        // 2. Interval Summary Notification
                        checkIntervalNotification(username, json, showUsername)

                        // 3. Agent Status Notification (Online/Offline)
                        checkAgentStatusChange(username, json, showUsername)

                        // 4. Royalty Site Status Notification (Slow/Down Warning & Recovery)
                        checkRoyaltySiteStatus(username, json, showUsername)

                        // 5. Break Timing Alerts
                        val botsArr = json.optJSONArray("bots")
                        if (botsArr != null) {
                            // Several bots can share a label, and this map reduces them to one
                            // message per label. A non-empty message always wins over an empty
                            // one, and among non-empty messages the last bot listed wins. Example:
                            // bots [A:"Lunch - 2 pm", A:""] give A → "Lunch\n2 pm".
                            val accountBreaks = HashMap<String, String>()
                            for (i in 0 until botsArr.length()) {
                                val b = botsArr.getJSONObject(i)
                                
                                val lbl = b.optString("label", "unknown")
                                val rawBreakMsg = b.optString("human_break_msg", "")
                                // Each " - " becomes a line break for the banner body. The stored
                                // marker holds this converted text, so the comparisons below use
                                // the same form.
                                val brkMsg = rawBreakMsg.replace(" - ", "\n")
                                
                                // Collect the break message for this label
                                if (brkMsg.isNotEmpty() && brkMsg != "null") {
                                    // The literal text "null" is treated like an empty message, so
                                    // a JSON null from the server does not start a break.
                                    accountBreaks[lbl] = brkMsg
                                } else if (!accountBreaks.containsKey(lbl)) {
                                    accountBreaks[lbl] = ""
                                }
                            }

                            // Compare collected messages with SharedPreferences & dispatch notifications
                            for ((lbl, brkMsg) in accountBreaks) {
                                // Keyed by account and label, so each label's break state is
                                // tracked separately for each account.
                                val keyBrk = "notified_break_${username}_${lbl}"
                                val lastBrk = prefs.getString(keyBrk, "")
                                
                                if (brkMsg.isNotEmpty()) {
                                    // A banner is posted only when the text changes, so a break
                                    // message repeated across polls notifies once. While
                                    // silentNotif is on, the marker is not written, so the break
                                    // is announced on the first poll after silence is turned off.
                                    if (lastBrk != brkMsg) {
                                        if (!silentNotif) {
                                            prefs.edit().putString(keyBrk, brkMsg).apply()
                                            showAckNotificationBanner(username, "QuaneZo on Break ($lbl)", brkMsg, showUsername)
                                        }
                                    }
                                } else {
                                    // Ends a break only if one was recorded. The marker is cleared
                                    // even when silent, so no "Break Over" banner is held back for
                                    // later. Labels that never had a break have an empty or
                                    // missing marker and post nothing.
                                    if (lastBrk != null && lastBrk.isNotEmpty()) {
                                        prefs.edit().putString(keyBrk, "").apply()
                                        if (!silentNotif) showAckNotificationBanner(username, "Break Over ($lbl)", "QuaneZo Resuming Operations.", showUsername)
                                    }
                                }
                            }
                        }

                        // 6. Process Unread Notifications (Bot Warnings, Telegram Mirrors, Geo Matches)
                        val notifiedUnread = prefs.getStringSet("notified_unread_$username", null)?.toMutableSet() ?: mutableSetOf()
                        // Tracks whether any new hash was added, so the set is written back only
                        // when it grew.
                        var unreadChanged = false

                        val unreadNotifs = json.optJSONArray("unread_notifications")
                        if (unreadNotifs != null && unreadNotifs.length() > 0) {
                            for (i in 0 until unreadNotifs.length()) {
                                val n = unreadNotifs.getJSONObject(i)
                                // An unread item is identified by the hash of its title plus its
                                // body, not by a server id. The same text sent again later counts
                                // as already shown for this account and is not notified again.
                                val hash = (n.optString("title", "") + n.optString("body", "")).hashCode().toString()
                                // The hash is recorded before the body check below, so an item
                                // with an empty body is marked seen without any banner.
                                if (!notifiedUnread.contains(hash)) {
                                    notifiedUnread.add(hash)
                                    unreadChanged = true

                                    val type = n.optString("type", "")
                                    val title = n.optString("title", "")
                                    val bodyBg = n.optString("body", "")

                                    if (bodyBg.isNotEmpty()) {
                                        when (type) {
                                            "telegram_mirror" -> {
                                                // Mirrored items with these titles, or with these
                                                // acknowledgement or login phrases in the body, are
                                                // dropped, ignoring case. Agent status, interval
                                                // summaries and acks are already reported by the
                                                // dedicated checks above.
                                                if (!title.equals("Agent Online", ignoreCase = true) &&
                                                    !title.equals("Agent Offline", ignoreCase = true) &&
                                                    !title.equals("System Alert", ignoreCase = true) &&
                                                    !title.equals("Interval Update", ignoreCase = true) &&
                                                    !bodyBg.contains("acknowledged successfully", ignoreCase = true) &&
                                                    !bodyBg.contains("logged in successfully", ignoreCase = true)
                                                ) {
                                                    showAckNotificationBanner(username, title.ifEmpty { "Notification" }, bodyBg, showUsername)
                                                }
                                            }
                                            "geo_match" -> {
                                                // The hash is stored above even when silentMarket is
                                                // on, so a skipped match is not shown later either.
                                                if (!silentMarket) {
                                                    val itemId = n.optString("item_id", "")
                                                    showGeoMatchNotification(username, title.ifEmpty { "Marketplace Match Alert!" }, bodyBg, showUsername, itemId)
                                                }
                                            }
                                            "bot_warning" -> {
                                                showWarningNotification(username, title.ifEmpty { "Login Alert" }, bodyBg, showUsername)
                                            }
                                            else -> {
                                                // Unknown types, including an empty type, fall
                                                // through to the general pass-channel banner.
                                                showAckNotificationBanner(username, title.ifEmpty { "Notification" }, bodyBg, showUsername)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The whole set is saved in one write per account, after every unread item
                        // has been handled.
                        if (unreadChanged) {
                            prefs.edit().putStringSet("notified_unread_$username", notifiedUnread).apply()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Support Chat check
            val chatResult = apiCall("$baseUrl/api/chat/poll?t=${System.currentTimeMillis()}", cookie)
            if (chatResult.success && chatResult.code == 200) {
                try {
                    // Unlike the status path, this body is parsed without a shape check, and a
                    // missing "messages" array throws. Either failure is caught below and leaves
                    // the stored count unchanged.
                    val chatJson = JSONObject(chatResult.body)
                    val messages = chatJson.getJSONArray("messages")
                    val key = "last_read_message_count_$username"
                    var lastProcessed = prefs.getInt(key, 0)
                    val totalCount = messages.length()
                    // The stored value is the number of messages already handled. If the server
                    // now returns fewer, as after a chat reset, counting restarts from zero and
                    // every current message is scanned.
                    if (totalCount < lastProcessed) {
                        lastProcessed = 0
                        prefs.edit().putInt(key, 0).apply()
                    }
                    if (totalCount > lastProcessed) {
                        var hasNewAdmin = false
                        var lastAdminMsg = ""
                        // Only messages past the stored count are scanned, and the banner shows
                        // the last admin message among them. Example: stored 10, server returns 13
                        // with admin messages at indices 10 and 12; the banner shows message 12
                        // and the count becomes 13.
                        for (i in lastProcessed until totalCount) {
                            val msg = messages.getJSONObject(i)
                            if (msg.optString("from") == "admin") {
                                hasNewAdmin = true
                                lastAdminMsg = msg.optString("msg", "")
                            }
                        }
                        // The count advances only when an admin message was found. Messages that
                        // are all from the user leave the count unchanged, so they are scanned
                        // again on each poll until an admin reply arrives.
                        if (hasNewAdmin) {
                            showChatNotification(username, lastAdminMsg, showUsername)
                            prefs.edit().putInt(key, totalCount).apply()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Posts one banner for each pass code not seen before on this account. Codes go into a
     * per-account set and are marked seen even while silentNotif is on, so turning sound back on
     * does not replay old acks. Empty codes and the "?" placeholder are neither stored nor shown.
     */
    private fun checkAckNotifications(username: String, ackHistory: JSONArray, silentNotif: Boolean, showUsername: Boolean) {
        val notifiedCodes = prefs.getStringSet("notified_ack_codes_$username", null)?.toMutableSet() ?: mutableSetOf()
        var changed = false

        for (i in 0 until ackHistory.length()) {
            val entry = ackHistory.optJSONObject(i) ?: continue
            val code = entry.optString("code", "")

            if (code.isNotEmpty() && code != "?" && !notifiedCodes.contains(code)) {
                notifiedCodes.add(code)
                changed = true

                if (!silentNotif) {
                    val label = entry.optString("label", "")
                    val rawType = entry.optString("bot_type", "")
                    val type = rawType.uppercase()
                    // Any bot_type other than ROYALTY, compared in upper case, is labelled a DC
                    // pass. It gets sender, grade and weight lines instead of vehicle and weight.
                    val passLabel = if (type == "ROYALTY") "Royalty Pass" else "DC Pass"
                    val timeStr = entry.optString("time_str", "")
                    val sender = entry.optString("sender", "")
                    val grade = entry.optString("grade", "")
                    val weight = entry.optString("weight", "")
                    val vehicle = entry.optString("vehicle", "")

                    val titleText = "[$label | $passLabel]"
                    val bodyBuilder = StringBuilder()
                    bodyBuilder.append("✅ $passLabel Acknowledged successfully\n")
                    bodyBuilder.append("$code\n")
                    bodyBuilder.append("⏰ End Time:- $timeStr")
                    if (type == "ROYALTY") {
                        // Optional lines are added only when the value is present and is not the
                        // dash placeholder. A royalty pass with only a vehicle gives the three
                        // fixed lines plus one.
                        if (vehicle.isNotEmpty() && vehicle != "—") bodyBuilder.append("\n🚛 Vehicle:- $vehicle")
                        if (weight.isNotEmpty() && weight != "—") bodyBuilder.append("\n📦 Actual Qty:- $weight")
                    } else {
                        if (sender.isNotEmpty() && sender != "—") bodyBuilder.append("\n🏪 Sender Stockist:- $sender")
                        if (grade.isNotEmpty() && grade != "—") bodyBuilder.append("\n🪨 Grade:- $grade")
                        if (weight.isNotEmpty() && weight != "—") bodyBuilder.append("\n📦 Actual Qty:- $weight")
                    }

                    // Passing both the code and the label makes a tap open the ack history screen
                    // with that entry highlighted.
                    showAckNotificationBanner(username, titleText, bodyBuilder.toString(), showUsername, highlightCode = code, highlightLabel = label)
                }
            }
        }

        if (changed) {
            prefs.edit().putStringSet("notified_ack_codes_$username", notifiedCodes).apply()
        }
    }

    /**
     * Posts one banner on the pass channel plus a group summary for the account. Without the
     * notification permission on Android 13 and later it returns before doing anything, so the
     * history entry is skipped too. The callers' dedupe markers are already written, so the item
     * is not retried.
     */
    private fun showAckNotificationBanner(username: String, title: String, body: String, showUsername: Boolean, highlightCode: String? = null, highlightLabel: String? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        saveNotificationToHistory(username, title, body)

        // Any title or body mentioning "announcement" sends the tap to the support tab, ahead of
        // the highlight extras.
        val isWarning = title.contains("announcement", true) || body.contains("announcement", true)
        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (isWarning) {
                putExtra("select_support_tab", true)
            } else if (highlightCode != null && highlightLabel != null) {
                putExtra("target_screen", "ack_history")
                putExtra("highlight_code", highlightCode)
                putExtra("highlight_label", highlightLabel)
            } else {
                putExtra("target_screen", "notification_history_$username")
            }
        }
        // A request code taken from the clock and bannerSeq keeps each banner's PendingIntent
        // separate. With FLAG_UPDATE_CURRENT, a shared code would replace the extras of earlier
        // banners.
        val seq = bannerSeq++
        val pi = PendingIntent.getActivity(this, System.currentTimeMillis().toInt() + seq, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // All banners of one account share a group. A summary with a fixed id per account is
        // posted again each time, so the system bundles them into one expandable stack.
        val groupKey = "QUANEZO_PASSES_$username"
        val builder = NotificationCompat.Builder(this, "ACK_PASS_CHANNEL_V2")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(if (showUsername) "QuaneZo [$username]" else "QuaneZo")
            .setContentText(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$title\n$body"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setGroup(groupKey)

        val summaryIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_screen", "notification_history_$username")
        }
        // The summary's request code and notification id come from the username alone, so each
        // post replaces the previous summary and its intent extras for that account.
        val summaryPi = PendingIntent.getActivity(this, username.hashCode() + 9999, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val summaryBuilder = NotificationCompat.Builder(this, "ACK_PASS_CHANNEL_V2")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("QuaneZo Activity")
            .setContentText("New updates for $username")
            .setStyle(NotificationCompat.InboxStyle().setSummaryText("New Passes"))
            .setGroup(groupKey)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(summaryPi)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The offset varies within a 9999 ms window, so successive banners get new ids instead of
        // replacing each other, and it never reaches the summary's 9999.
        val notifId = username.hashCode() + ((System.currentTimeMillis() + seq) % 9999).toInt()
        nm.notify(notifId, builder.build())
        nm.notify(username.hashCode() + 9999, summaryBuilder.build())
    }

    /**
     * Follows the same posting flow as the pass banner, but on the marketplace channel and without
     * a group. A non-empty item id is added so the marketplace screen can focus that item. Header,
     * title and body pass through translateNotification, but only the default match title is in
     * its phrase list, so server text usually stays as sent.
     */
    private fun showGeoMatchNotification(username: String, title: String, body: String, showUsername: Boolean, itemId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        saveNotificationToHistory(username, title, body)

        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_screen", "marketplace")
            if (itemId.isNotEmpty()) {
                putExtra("focus_item_id", itemId)
            }
        }
        val seq = bannerSeq++
        val pi = PendingIntent.getActivity(this, System.currentTimeMillis().toInt() + seq, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "MARKETPLACE_ALERTS_CHANNEL")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(translateNotification(if (showUsername) "QuaneZo [$username]" else "QuaneZo"))
            .setContentText(translateNotification(title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(translateNotification(body)))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same id scheme as the pass banners: the username hash plus a clock offset below
        // 9999, so successive matches don't replace each other.
        nm.notify(username.hashCode() + ((System.currentTimeMillis() + seq) % 9999).toInt(), builder.build())
    }

    /**
     * Serves both server "bot_warning" items and royalty-site changes, and a tap opens the
     * account's notification history. The id offset is 3000 plus a clock value below 10000, so
     * successive warnings get separate ids.
     */
    private fun showWarningNotification(username: String, title: String, body: String, showUsername: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        saveNotificationToHistory(username, title, body)

        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_screen", "notification_history_$username")
        }
        val seq = bannerSeq++
        val pi = PendingIntent.getActivity(this, System.currentTimeMillis().toInt() + seq, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, "WARNING_ALERTS_CHANNEL")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(translateNotification(if (showUsername) "QuaneZo Warning [$username]" else "QuaneZo Warning"))
            .setContentText(translateNotification(title))
            .setStyle(NotificationCompat.BigTextStyle().bigText(translateNotification(body)))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(username.hashCode() + 3000 + ((System.currentTimeMillis() + seq) % 10000).toInt(), builder.build())
    }

    /**
     * Posts a status summary at most once per configured interval per account, and only while
     * "interval_notifications_enabled" is on. Example: the default of 10 minutes gives 600,000 ms.
     * If a poll at time t posts, polls every 15 s after that are skipped until the first one at or
     * after t + 600 s.
     */
    private fun checkIntervalNotification(username: String, json: JSONObject, showUsername: Boolean) {
        val intervalEnabled = prefs.getBoolean("interval_notifications_enabled", false)
        if (!intervalEnabled) return

        val notifyMinutes = prefs.getInt("notify_interval", 10)
        val intervalMillis = notifyMinutes * 60L * 1000L
        val now = System.currentTimeMillis()
        val lastNotifTime = prefs.getLong("last_interval_notif_time_$username", 0L)

        if (now - lastNotifTime >= intervalMillis) {
            // The time is stored before the skip check below. An interval with the agent offline
            // and nothing pending still counts as used, so the next summary waits a full interval.
            prefs.edit().putLong("last_interval_notif_time_$username", now).apply()

            val botsArray = json.optJSONArray("bots") ?: JSONArray()
            var totalAcks = 0
            var totalPending = 0
            for (i in 0 until botsArray.length()) {
                val b = botsArray.optJSONObject(i) ?: continue
                totalAcks += b.optInt("acknowledged", 0)
                totalPending += b.optInt("pending", 0)
            }

            val agentOnline = json.optBoolean("agent_online", false)

            // If agent is offline and no pending counts, skip notification
            if (!agentOnline && totalPending == 0) {
                return
            }

            showIntervalNotification(username, agentOnline, totalAcks, totalPending, botsArray, showUsername)
        }
    }

    /**
     * Notifies only on a change of "agent_online" for this account. On the first poll there is no
     * marker, so the state is only recorded; on later polls a flip posts an online or offline
     * banner. A missing field counts as offline.
     */
    private fun checkAgentStatusChange(username: String, json: JSONObject, showUsername: Boolean) {
        val currentAgentOnline = json.optBoolean("agent_online", false)
        val lastKnownAgentOnline = prefs.getBoolean("last_known_agent_online_$username", currentAgentOnline)
        // Checked separately because the getBoolean default equals the current value, so that read
        // alone can't tell a first run from an unchanged state.
        val alreadyInitialized = prefs.contains("last_known_agent_online_$username")

        if (alreadyInitialized && currentAgentOnline != lastKnownAgentOnline) {
            val title: String
            val body: String
            if (currentAgentOnline) {
                title = "✅ QuaneZo PC App Online"
                body = "PC App Comes online started monitoring."
            } else {
                title = "⚠ QuaneZo PC App Offline"
                body = "Check your PC power and internet connection."
            }
            showAgentStatusNotification(username, title, body, showUsername)
            // The history entry is written here because showAgentStatusNotification does not write
            // one itself.
            saveNotificationToHistory(username, title, body)
        }

        prefs.edit().putBoolean("last_known_agent_online_$username", currentAgentOnline).apply()
    }

    /**
     * Treats the site as down when any bot reports "royalty_site_down". As in the agent check, the
     * first poll only records the state, and each later change posts on the warning channel. With
     * no "bots" array it returns before touching the marker, so the last state is kept.
     */
    private fun checkRoyaltySiteStatus(username: String, json: JSONObject, showUsername: Boolean) {
        val botsArray = json.optJSONArray("bots") ?: return
        var isRoyaltySiteDown = false
        for (i in 0 until botsArray.length()) {
            val b = botsArray.optJSONObject(i) ?: continue
            if (b.optBoolean("royalty_site_down", false)) {
                isRoyaltySiteDown = true
                break
            }
        }

        val lastKnownDown = prefs.getBoolean("last_known_royalty_site_down_$username", false)
        val alreadyInitialized = prefs.contains("last_known_royalty_site_down_$username")

        if (alreadyInitialized && isRoyaltySiteDown != lastKnownDown) {
            val title: String
            val body: String
            if (isRoyaltySiteDown) {
                title = "🚨 Royalty Site Maybe Slow or Down"
                body = "Royalty Site Maybe Slow or Down"
            } else {
                title = "✅ Royalty site is back Online"
                body = "Royalty site is back Online"
            }
            showWarningNotification(username, title, body, showUsername)
        }

        prefs.edit().putBoolean("last_known_royalty_site_down_$username", isRoyaltySiteDown).apply()
    }

    /**
     * A new status banner replaces the previous one for the account, because the notification id
     * is fixed per account. A tap opens that account's history.
     */
    private fun showAgentStatusNotification(username: String, title: String, body: String, showUsername: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_screen", "notification_history_$username")
        }
        val pi = PendingIntent.getActivity(this, 2003, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "WARNING_ALERTS_CHANNEL")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(translateNotification(if (showUsername) "[$username] $title" else title))
            .setContentText(translateNotification(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(username.hashCode() + 4000, builder.build())
    }

    /**
     * Builds a one-line text for the collapsed view and a longer text for the expanded view and
     * the history entry, listing pending passes grouped by label. Example for one DC pass: the
     * label line, the code, "sender (grade)         (weight)", then "End:" with the journey end
     * and a blank line.
     */
    private fun showIntervalNotification(username: String, agentOnline: Boolean, totalAcks: Int, totalPending: Int, botsArray: JSONArray, showUsername: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_screen", "notification_history_$username")
        }
        val pi = PendingIntent.getActivity(this, 2002, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val agentText = if (agentOnline) "Online" else "Offline"
        val titleText = "QuaneZo Status Summary"
        val contentText = "Agent: $agentText | Acks: $totalAcks | Pending: $totalPending"

        val expandedSb = StringBuilder()
        expandedSb.append(contentText)

        // Group pending passes by account (label)
        val groupedPasses = mutableMapOf<String, MutableList<Pair<String, JSONObject>>>() // label -> list of (type, pass_json)
        // Bots that share a label pool their pending passes under one heading, and the map keeps
        // labels in first-seen order. Each pass keeps its own bot's type, so a mixed label formats
        // every pass by that pass's type.
        for (i in 0 until botsArray.length()) {
            val b = botsArray.optJSONObject(i) ?: continue
            val rawType = b.optString("bot_type", "")
            val type = rawType.uppercase()
            val label = b.optString("label", "")
            val pendingDetails = b.optJSONArray("pending_details")
            if (pendingDetails != null) {
                // A bot with a pending array but no entries still creates its label. The output
                // loop skips that label because its list is empty.
                if (!groupedPasses.containsKey(label)) {
                    groupedPasses[label] = mutableListOf()
                }
                for (j in 0 until pendingDetails.length()) {
                    val pj = pendingDetails.getJSONObject(j) ?: continue
                    groupedPasses[label]?.add(Pair(type, pj))
                }
            }
        }

        if (groupedPasses.isNotEmpty()) {
            expandedSb.append("\n")
            for ((label, passes) in groupedPasses) {
                if (passes.isNotEmpty()) {
                    expandedSb.append("\n").append(label)
                    for ((type, p) in passes) {
                        val code = p.optString("code", "—")
                        val journeyEnd = p.optString("journey_end", "—")

                        expandedSb.append("\n").append(code)
                        if (type == "ROYALTY") {
                            val vehicle = p.optString("vehicle", "—")
                            val weight = p.optString("weight", "—")
                            expandedSb.append("\n").append(vehicle).append("                    Wt: ").append(weight)
                        } else {
                            val sender = p.optString("sender", "").trim()
                            val grade = p.optString("grade", "").trim()
                            val weight = p.optString("weight", "—")

                            var formattedSenderGrade: String
                            // Sender and grade become "sender (grade)" when both hold real values,
                            // either one alone otherwise, and the dash when neither does.
                            // Whitespace-only values count as missing after the trim.
                            if ((sender.isNotEmpty() && sender != "—") && (grade.isNotEmpty() && grade != "—")) {
                                formattedSenderGrade = "$sender ($grade)"
                            } else if (sender.isNotEmpty() && sender != "—") {
                                formattedSenderGrade = sender
                            } else if (grade.isNotEmpty() && grade != "—") {
                                formattedSenderGrade = grade
                            } else {
                                formattedSenderGrade = "—"
                            }
                            expandedSb.append("\n").append(formattedSenderGrade).append("         (").append(weight).append(")")
                        }
                        expandedSb.append("\nEnd:").append(journeyEnd)
                        expandedSb.append("\n")
                    }
                }
            }
        }

        // The history gets the full expanded text, not just the one-line summary.
        val expandedText = expandedSb.toString()
        saveNotificationToHistory(username, titleText, expandedText)

        val builder = NotificationCompat.Builder(this, "INTERVAL_STATUS_CHANNEL_V2")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(if (showUsername) "[$username] $titleText" else titleText)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expandedText))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .setAutoCancel(true)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is fixed per account, so each summary replaces the previous one.
        nm.notify(username.hashCode() + 5000, builder.build())
    }

    /**
     * Keeps one history list for all accounts, newest first, capped at 50 items: the new item goes
     * first, then at most the 49 newest old ones. Example: with 50 stored, the oldest is dropped.
     * The username is not stored in the entry. Any parse or write error is caught and leaves the
     * stored list as it was.
     */
    private fun saveNotificationToHistory(username: String, title: String, body: String) {
        try {
            val historyJson = prefs.getString("notification_history", "[]") ?: "[]"
            val historyArr = JSONArray(historyJson)
            val item = JSONObject().apply {
                put("title", title)
                put("body", body)
                // The time is a display string in the device locale, not a sortable timestamp;
                // order comes only from position in the list.
                val sdf = SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault())
                put("timestamp", sdf.format(Date()))
            }
            val newArr = JSONArray()
            newArr.put(item)
            for (i in 0 until historyArr.length()) {
                if (i < 49) newArr.put(historyArr.getJSONObject(i))
            }
            prefs.edit().putString("notification_history", newArr.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other banners, this one writes its history entry before the permission check, so
     * chat replies are recorded even when notifications are blocked. A tap opens the support tab,
     * and the fixed per-account id makes a new reply replace the old banner.
     */
    private fun showChatNotification(username: String, messageText: String, showUsername: Boolean) {
        saveNotificationToHistory(username, "QuaneZo Support", messageText)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        val targetIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("select_support_tab", true)
        }
        val pi = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "SUPPORT_CHAT_CHANNEL")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(translateNotification(if (showUsername) "QuaneZo [$username]" else "QuaneZo"))
            .setContentText(translateNotification(messageText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(username.hashCode() + 6000, builder.build())
    }

    /**
     * Makes one GET with an 8 s connect timeout and an 8 s read timeout. It returns the status
     * code, a success flag for any 2xx, and the body read as UTF-8 and trimmed, taken from the
     * error stream for other codes. Any exception, including a timeout or a bad URL, becomes
     * success false with code 0 and the exception message as the body. The connection is
     * disconnected in finally on every path.
     */
    private fun apiCall(urlStr: String, cookie: String?): ApiResult {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doInput = true
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("Expires", "0")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // The stored cookie string is sent exactly as given in the Cookie header.
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)

            val code = conn.responseCode
            val isSuccess = code in 200..299
            // An error response may have no error stream, and then the body is empty.
            val stream = if (isSuccess) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return ApiResult(isSuccess, code, body.trim())
        } catch (e: Exception) {
            return ApiResult(false, 0, e.message ?: "Network error")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Holds one response. When code is 0, body holds the failure message, not server output.
     */
    private class ApiResult(val success: Boolean, val code: Int, val body: String)
}
