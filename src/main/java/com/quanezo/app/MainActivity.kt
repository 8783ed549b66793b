/*
 * Runs a four-page pager whose page roots are inflated here and driven by tab buttons, and talks
 * to a server whose base URL comes from shared preferences. Network calls go through apiCall on a
 * single-thread executor, and their results come back to the UI with runOnUiThread. The active
 * session lives in the keys session_cookie and logged_username, and every signed-in account lives
 * in the JSON array saved_accounts; signing in or switching accounts rewrites these keys and then
 * calls reloadPages to refresh the dashboard, the support chat and the marketplace. The listing,
 * results and alert dialogs hand their views to listener objects that call back into the companion
 * functions, which validate the form, build JSON and post it. Intents from notification taps go
 * through openNotificationTarget, which picks a page or opens a history dialog.
 */
package com.quanezo.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps each index from 0 to length()-1 through getJSONObject, so an empty array gives an empty
 * list, and any element that is not an object makes org.json throw JSONException.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Launcher activity: four pages (Dashboard, Marketplace, Support, Settings) behind a row of tab
 * buttons, the sign-in and marketplace dialogs, and the screens that notification taps open.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; baseUrl and every session lookup read it, so none of them
     * may run before onCreate.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Made visible before each blocking request that a dialog starts, and hidden again in the
     * UI-thread callback, whether the call succeeded or failed.
     */
    lateinit var loaderOverlay: View
    /**
     * Web view on the marketplace page; its JavaScript can call back through the object registered
     * under the name "Android".
     */
    lateinit var wvMarketMap: WebView
    /**
     * A single worker means requests run one at a time in the order they are submitted; for
     * example, reloadPages queues the dashboard request before the chat request, so the dashboard
     * always finishes first. onDestroy shuts it down, after which queued tasks still finish but
     * new ones are refused.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read again on every access, so a changed base_url preference takes effect on the next
     * request; the default is used both when the key is missing and when it holds null.
     */
    val baseUrl: String get() = prefs.getString("base_url", "https://server.example") ?: "https://server.example"
    /**
     * Null means no grain-distribution results; onButtonFormDialogClick sets it only when at least
     * one grain field was filled, and resetAndroidSavedResultsButton clears it.
     */
    var savedAndroidResultsGrainDist: JSONObject? = null
    /**
     * Chemical results held on the same terms: non-null only when at least one chemical field had
     * text.
     */
    var savedAndroidResultsChemical: JSONObject? = null
    /**
     * Filled by detectLastLocation each time an add-listing dialog opens; runWithOptions sends the
     * coordinates only when both this field and the longitude field are non-null.
     */
    var detectedAndroidAddLatitude: Double? = null
    var detectedAndroidAddLongitude: Double? = null

    /**
     * Its page indices 0 to 3 follow the order of the pages list, which the tab buttons and
     * openNotificationTarget rely on.
     */
    private lateinit var viewPager: ViewPager2
    /**
     * Index order is dashboard, marketplace, support, settings; the methods below look up views
     * through pages[0] to pages[3] by these fixed indices.
     */
    private lateinit var pages: List<ViewGroup>
    /**
     * Pairs each button with the string resource that applyLanguageToUI loads for it, so only
     * these six buttons change their label when the language changes.
     */
    private lateinit var labelledButtons: Map<Button, Int>

    /** success means a 2xx code; code 0 marks a call that never got a response. */
    class ApiResult(val success: Boolean, val code: Int, val body: String, val setCookie: String?)

    /**
     * The order of steps matters: prefs must exist before anything reads baseUrl, pages before any
     * view lookup inside them, labelledButtons before applyLanguageToUI, wvMarketMap before
     * reloadPages calls refreshMarketplace, and viewPager before openNotificationTarget.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("QuaneZoSess", Context.MODE_PRIVATE)
        loaderOverlay = findViewById(R.id.loaderOverlay)
        // Inflated with no parent so PageAdapter receives detached roots; the order of the four
        // layouts fixes the page indices used throughout.
        pages = listOf(R.layout.page_dashboard, R.layout.page_marketplace, R.layout.page_support, R.layout.page_settings)
            .map { layoutInflater.inflate(it, null) as ViewGroup }
        viewPager = findViewById(R.id.viewPager)
        viewPager.adapter = PageAdapter(pages)
        val tabs = listOf(R.id.btnTabDashboard, R.id.btnTabMarketplace, R.id.btnTabSupport, R.id.btnTabSettings).map { findViewById<Button>(it) }
        // Each listener captures its own index, so tab i always moves the pager to page i.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { viewPager.currentItem = index } }
        val btnAddListing = pages[1].findViewById<Button>(R.id.btnAddListing)
        val btnAddAccount = pages[3].findViewById<Button>(R.id.btnAddAccount)
        labelledButtons = mapOf(
            tabs[0] to R.string.tab_dashboard, tabs[1] to R.string.tab_marketplace, tabs[2] to R.string.tab_support,
            tabs[3] to R.string.tab_settings, btnAddListing to R.string.add_listing, btnAddAccount to R.string.add_account
        )
        btnAddListing.setOnClickListener { showListingDialog(null) }
        btnAddAccount.setOnClickListener { showLoginDialog() }

        wvMarketMap = pages[1].findViewById(R.id.wvMarketMap)
        wvMarketMap.settings.javaScriptEnabled = true
        // Exposed to page scripts as window.Android. Methods marked @JavascriptInterface are
        // called on a WebView background thread, so the dialog is built inside runOnUiThread.
        wvMarketMap.addJavascriptInterface(object {
            @JavascriptInterface
            fun editListing(itemJson: String) {
                runOnUiThread { showListingDialog(JSONObject(itemJson)) }
            }
        }, "Android")

        setupSettings()
        // Labels follow the saved language code, with "en" as the default when none is saved.
        applyLanguageToUI(prefs.getString("app_language", "en") ?: "en")
        // Both permissions are requested together under request code 1; detectLastLocation checks
        // the location grant again at the moment it runs.
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        // With no stored cookie, only the sign-in dialog opens, and starting the service and
        // loading the pages wait for saveSession; otherwise both happen right away.
        if (prefs.getString("session_cookie", null) == null) {
            showLoginDialog()
        } else {
            ContextCompat.startForegroundService(this, Intent(this, NotificationService::class.java))
            reloadPages()
        }
        // Also handles the launching intent, so a notification tap that starts the activity fresh
        // still reaches its target screen.
        openNotificationTarget(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that first
        // started the activity.
        setIntent(intent)
        openNotificationTarget(intent)
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Blocking call, so it must run off the main thread, where Android throws
     * NetworkOnMainThreadException; the callers here run it on the executor. Each outcome comes
     * back as an ApiResult instead of an exception.
     */
    fun apiCall(url: String, method: String, body: String?, cookie: String?): ApiResult {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Connecting and reading each wait up to 8000 ms, so an unreachable server yields code
            // 0 after about eight seconds per phase.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            // GET callers pass a null body, so no output stream is opened for them.
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what sends the request; any status outside 200..299 is read
            // from errorStream, which may be null and then gives an empty body.
            val code = conn.responseCode
            val isSuccess = code in 200..299
            val stream = if (isSuccess) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Only the name=value part of Set-Cookie is sent back as the Cookie header.
            return ApiResult(isSuccess, code, text.trim(), conn.getHeaderField("Set-Cookie")?.substringBefore(';'))
        } catch (e: Exception) {
            // A timeout, malformed URL or I/O failure becomes code 0 with the exception message as
            // its body; that text is not JSON, so errorText falls back to its default.
            return ApiResult(false, 0, e.message ?: "Network error", null)
        } finally {
            // Runs on both the return path and the exception path, releasing the connection either
            // way.
            conn?.disconnect()
        }
    }

    /**
     * Example: the body {"error":"Bad password"} gives "Bad password"; JSON without an error key,
     * plain text or HTML gives the fallback.
     */
    private fun errorText(body: String, fallback: String): String =
        try { JSONObject(body).optString("error", fallback) } catch (e: Exception) { fallback }

    /**
     * Parses a fresh copy on each call, so changes to the returned array are not kept until they
     * are written back under saved_accounts, as saveSession does.
     */
    private fun savedAccounts(): JSONArray = JSONArray(prefs.getString("saved_accounts", "[]") ?: "[]")

    /**
     * The positive button is created with a null listener, and its real listener is attached after
     * show(), because getButton only works once the dialog is shown. This keeps the dialog open
     * when the fields are empty or sign-in fails.
     */
    private fun showLoginDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_login, null)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.add_account).setView(view)
            .setPositiveButton("Sign in", null).setNegativeButton("Cancel", null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val username = view.findViewById<EditText>(R.id.etUsername).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.etPassword).text.toString()
            // The username is trimmed but the password is not, so a password of only spaces still
            // counts as filled in.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loaderOverlay.visibility = View.VISIBLE
            val payload = JSONObject().put("username", username).put("password", password).toString()
            executor.execute {
                // The login request sends no cookie; the session comes only from the response's
                // Set-Cookie header.
                val res = apiCall("$baseUrl/api/login", "POST", payload, null)
                runOnUiThread {
                    loaderOverlay.visibility = View.GONE
                    // A 2xx response without Set-Cookie still counts as a failure, and the toast
                    // shows the body's error text or "Sign-in failed".
                    if (res.success && res.setCookie != null) {
                        dialog.dismiss()
                        saveSession(username, res.setCookie)
                    } else {
                        Toast.makeText(this, errorText(res.body, "Sign-in failed"), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Finds the saved account with this username or, when there is none, appends a new one with
     * notifications_enabled set to true. Example: signing in again with a saved username only
     * overwrites that entry's cookie, so no duplicate is added.
     */
    private fun saveSession(username: String, cookie: String) {
        val accounts = savedAccounts()
        val account = accounts.objects()
            .find { it.optString("username") == username }
            ?: JSONObject().put("notifications_enabled", true).also { accounts.put(it) }
        account.put("username", username).put("session_cookie", cookie)
        // session_cookie and logged_username describe the active account, while saved_accounts
        // keeps every account together with its own cookie.
        prefs.edit().putString("session_cookie", cookie).putString("logged_username", username)
            .putString("saved_accounts", accounts.toString()).apply()
        // The notification service is started again on every successful sign-in, not only on the
        // first.
        ContextCompat.startForegroundService(this, Intent(this, NotificationService::class.java))
        reloadPages()
    }

    /**
     * An unknown username returns without changes; an entry with no session_cookie makes optString
     * store an empty string as the active cookie.
     */
    fun switchActiveAccount(username: String) {
        val account = savedAccounts().objects().find { it.optString("username") == username } ?: return
        prefs.edit().putString("session_cookie", account.optString("session_cookie"))
            .putString("logged_username", username).apply()
        reloadPages()
    }

    /**
     * Rebuilds the account spinner in the order chosen by ActiveUsernameComparator for the active
     * name, attaches a new AccountSpinnerListener over that same list, and then queues the three
     * page loads.
     */
    private fun reloadPages() {
        val active = prefs.getString("logged_username", "") ?: ""
        val usernames = savedAccounts().objects()
            .sortedWith(ActiveUsernameComparator(active)).map { it.optString("username") }
        val spinnerAccounts = pages[3].findViewById<Spinner>(R.id.spinnerAccounts)
        spinnerAccounts.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, usernames)
        spinnerAccounts.onItemSelectedListener = AccountSpinnerListener(usernames, this)
        loadDashboard()
        loadSupportChat()
        refreshMarketplace()
    }

    private fun loadDashboard() {
        // Returns silently when no session exists, leaving the dashboard text as it was.
        val cookie = prefs.getString("session_cookie", null) ?: return
        executor.execute {
            val res = apiCall("$baseUrl/api/status_all", "GET", null, cookie)
            // The reply is parsed on the executor thread; only the finished string is handed to
            // the UI thread.
            val text = if (res.success) dashboardText(JSONObject(res.body)) else errorText(res.body, "Could not load status")
            runOnUiThread { pages[0].findViewById<TextView>(R.id.tvDashboard).text = text }
        }
    }

    /**
     * Groups bots by label in first-seen order, sorts the groups with DashboardBotComparator, and
     * for each label shows only the first "dc" and first "royalty" bot. Example: agent_online true
     * and one bot {label A, bot_type dc, running true} give "Agent: Online\nA | DC: running,
     * logged out".
     */
    private fun dashboardText(json: JSONObject): String {
        val byLabel = LinkedHashMap<String, ArrayList<JSONObject>>()
        for (bot in (json.optJSONArray("bots") ?: JSONArray()).objects()) {
            byLabel.getOrPut(bot.optString("label", "unknown")) { ArrayList() }.add(bot)
        }
        val sb = StringBuilder("Agent: ").append(if (json.optBoolean("agent_online", false)) "Online" else "Offline")
        for ((label, list) in byLabel.entries.sortedWith(DashboardBotComparator())) {
            sb.append("\n").append(label)
            for (type in listOf("dc", "royalty")) {
                // A label with no bot of this type is skipped, and bots of any other type never
                // appear.
                val bot = list.find { it.optString("bot_type", "") == type } ?: continue
                sb.append(" | ").append(type.uppercase()).append(": ")
                    .append(if (bot.optBoolean("running", false)) "running" else "stopped").append(", ")
                    .append(if (bot.optBoolean("logged_in", false)) "logged in" else "logged out")
            }
        }
        return sb.toString()
    }

    private fun loadSupportChat() {
        val cookie = prefs.getString("session_cookie", null) ?: return
        executor.execute {
            val res = apiCall("$baseUrl/api/chat/poll", "GET", null, cookie)
            // A failed poll shows an empty chat instead of an error message.
            val messages = if (res.success) JSONObject(res.body).optJSONArray("messages") ?: JSONArray() else JSONArray()
            val text = messages.objects()
                .joinToString("\n") { it.optString("from") + ": " + it.optString("msg") }
            runOnUiThread { pages[2].findViewById<TextView>(R.id.tvSupport).text = text }
        }
    }

    fun refreshMarketplace(focusItemId: String? = null) {
        // Hands the session cookie to the WebView's CookieManager for the base URL before loading,
        // so the page request carries the same session; with no session an empty cookie is set.
        CookieManager.getInstance().setCookie(baseUrl, prefs.getString("session_cookie", "") ?: "")
        // Example: focusItemId "42" loads baseUrl + "/marketplace?focus=42".
        wvMarketMap.loadUrl("$baseUrl/marketplace" + if (focusItemId != null) "?focus=$focusItemId" else "")
    }

    private fun setupSettings() {
        val settings = pages[3]
        val langCodes = resources.getStringArray(R.array.language_codes)
        val spinnerLanguage = settings.findViewById<Spinner>(R.id.spinnerLanguage)
        // A saved code that is not in language_codes gives indexOf -1, which maxOf turns into the
        // first entry.
        spinnerLanguage.setSelection(maxOf(0, langCodes.indexOf(prefs.getString("app_language", "en"))))
        spinnerLanguage.onItemSelectedListener = LanguageSpinnerListener(langCodes, this)

        // The service reads these keys with the same defaults.
        val flags = mapOf(
            R.id.cbNotifyBackground to Pair("notify_background_accounts", true),
            R.id.cbSilent to Pair("silent_notifications", false),
            R.id.cbSilentMarket to Pair("silent_market_notifications", false),
            R.id.cbInterval to Pair("interval_notifications_enabled", false)
        )
        // Each checkbox shows its stored value, or the default when the key is missing, and writes
        // the new state straight back on every change.
        for ((id, pref) in flags) {
            val checkBox = settings.findViewById<CheckBox>(id)
            checkBox.isChecked = prefs.getBoolean(pref.first, pref.second)
            checkBox.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(pref.first, checked).apply() }
        }
        val etNotifyInterval = settings.findViewById<EditText>(R.id.etNotifyInterval)
        // Shows 10 when no interval has been saved yet.
        etNotifyInterval.setText(prefs.getInt("notify_interval", 10).toString())
        etNotifyInterval.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Text that is not an integer, such as an empty box or "abc", is ignored and the
                // last saved value stays. Typing "15" saves 1 and then 15, one value per
                // keystroke.
                s.toString().toIntOrNull()?.let { prefs.edit().putInt("notify_interval", it).apply() }
            }
        })
    }

    /**
     * Loads strings from a separate configuration context, so the activity's own configuration and
     * other views are left as they were; only the buttons in labelledButtons change.
     */
    fun applyLanguageToUI(langCode: String) {
        val config = Configuration(resources.configuration)
        config.setLocale(Locale(langCode))
        val localized = createConfigurationContext(config).resources
        for ((button, label) in labelledButtons) button.text = localized.getString(label)
    }

    /**
     * A null item opens the add form; a non-null item opens the edit form, filled from the JSON
     * that the marketplace page passed.
     */
    private fun showListingDialog(item: JSONObject?) {
        val view = layoutInflater.inflate(R.layout.dialog_listing, null)
        val spinnerType = view.findViewById<Spinner>(R.id.spinnerType)
        val spinnerMaterial = view.findViewById<Spinner>(R.id.spinnerMaterial)
        val etMaterial = view.findViewById<EditText>(R.id.etMaterial)
        val layoutSilicaOptions = view.findViewById<LinearLayout>(R.id.layoutSilicaOptions)
        val spinnerDryWet = view.findViewById<Spinner>(R.id.spinnerDryWet)
        val spinnerGrainSize = view.findViewById<Spinner>(R.id.spinnerGrainSize)
        val etGrainSizeCustom = view.findViewById<EditText>(R.id.etGrainSizeCustom)
        val layoutGradeWrapper = view.findViewById<LinearLayout>(R.id.layoutGradeWrapper)
        val etGrade = view.findViewById<EditText>(R.id.etGrade)
        val spinnerGradeProcessed = view.findViewById<Spinner>(R.id.spinnerGradeProcessed)
        val etGradeProcessedCustom = view.findViewById<EditText>(R.id.etGradeProcessedCustom)
        val etQty = view.findViewById<EditText>(R.id.etQty)
        val spinnerPriceType = view.findViewById<Spinner>(R.id.spinnerPriceType)
        val etPrice = view.findViewById<EditText>(R.id.etPrice)
        val etPlace = view.findViewById<EditText>(R.id.etPlace)
        val etMapPlace = view.findViewById<EditText>(R.id.etMapPlace)
        val etCompany = view.findViewById<EditText>(R.id.etCompany)
        val etContact = view.findViewById<EditText>(R.id.etContact)
        val etMobile = view.findViewById<EditText>(R.id.etMobile)
        val btnAddResults = view.findViewById<Button>(R.id.btnAddResults)
        // Only created here; each branch shows the dialog itself before calling getButton, which
        // needs a shown dialog.
        val dialog = AlertDialog.Builder(this).setTitle(if (item == null) "Add Listing" else "Edit Listing").setView(view)
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create()

        if (item == null) {
            // Location is refreshed only when adding a listing; edits keep whatever coordinates
            // were detected before.
            detectLastLocation()
            spinnerMaterial.onItemSelectedListener = ListingTypeSelectedListener(
                etMaterial, layoutSilicaOptions, layoutGradeWrapper, etGrade, spinnerGradeProcessed,
                etGradeProcessedCustom, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom, this, btnAddResults
            )
            spinnerGradeProcessed.onItemSelectedListener = GradeProcessedListener(etGradeProcessedCustom)
            spinnerGrainSize.onItemSelectedListener = GrainSizeSelectedListener(etGrainSizeCustom)
            // With "Custom" selected, the results dialog gets the typed material name, which
            // decides whether the grain section is shown.
            btnAddResults.setOnClickListener {
                val selected = spinnerMaterial.selectedItem.toString()
                showResultsDialog(if (selected == "Custom") etMaterial.text.toString().trim() else selected, btnAddResults)
            }
            dialog.show()
            // Overriding the positive button after show() keeps the dialog open when validation
            // fails; FormDialogViewClickListener also receives the whole view.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(FormDialogViewClickListener(
                spinnerType, spinnerMaterial, etMaterial, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom,
                spinnerGradeProcessed, etGradeProcessedCustom, etGrade, etQty, etPrice, etPlace, etMapPlace,
                etCompany, etContact, etMobile, this, this, dialog, spinnerPriceType, view
            ))
            return
        }

        // The edit form hides the type spinner, the results button and the auto-alert checkbox, so
        // an edit cannot change these.
        for (id in listOf(R.id.spinnerType, R.id.btnAddResults, R.id.cbAutoAlert)) view.findViewById<View>(id).visibility = View.GONE
        val material = item.optString("material_name")
        val grade = item.optString("grade")
        val grainSize = item.optString("grain_size")
        // A material that is not among the spinner entries selects "Custom" and puts the name in
        // the free-text box.
        select(spinnerMaterial, material, "Custom") { etMaterial.setText(material) }
        select(spinnerDryWet, item.optString("dry_wet"), null) {}
        select(spinnerGrainSize, grainSize, "Custom") { etGrainSizeCustom.setText(grainSize) }
        select(spinnerPriceType, item.optString("price_type"), null) {}
        // Crude and Processed take their grade from the grade spinner, while every other material
        // takes it from the free-text grade box.
        if (material == "Crude" || material == "Processed") {
            // GradeCustomVisibilityListener empties the custom box when it first reports "custom",
            // a report that the spinner's first layout posts; the box is filled after it.
            select(spinnerGradeProcessed, grade, "custom") {
                spinnerGradeProcessed.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removing the listener limits the refill to the first layout; otherwise
                        // each later layout would overwrite the user's edits with the stored
                        // grade.
                        v.removeOnLayoutChangeListener(this)
                        v.post { etGradeProcessedCustom.setText(grade) }
                    }
                })
            }
        } else {
            etGrade.setText(grade)
        }
        // optString turns numbers into text, so a quantity of 12.5 appears as "12.5".
        etQty.setText(item.optString("quantity"))
        etPrice.setText(item.optString("price_per_ton"))
        etPlace.setText(item.optString("place"))
        etMapPlace.setText(item.optString("map_place"))
        etCompany.setText(item.optString("company_name"))
        etContact.setText(item.optString("contact_person"))
        etMobile.setText(item.optString("mobile_no"))
        // The edit form attaches different listener classes than the add form, after the stored
        // values are already selected.
        spinnerMaterial.onItemSelectedListener = MaterialSelectionListener(
            etMaterial, layoutSilicaOptions, layoutGradeWrapper, etGrade, spinnerGradeProcessed,
            etGradeProcessedCustom, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom
        )
        spinnerGradeProcessed.onItemSelectedListener = GradeCustomVisibilityListener(etGradeProcessedCustom)
        spinnerGrainSize.onItemSelectedListener = GrainSizeListener(etGrainSizeCustom)
        dialog.show()
        // The listener receives the original item, so the edit request can send back its id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(JsonFormDialogClickListener(
            spinnerMaterial, etMaterial, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom, spinnerGradeProcessed,
            etGradeProcessedCustom, etGrade, etQty, etPrice, etPlace, etMapPlace, etCompany, etContact, etMobile,
            this, this, dialog, item, spinnerPriceType
        ))
    }

    /** Selects value in the spinner, or the custom entry (running onCustom) when it is not listed. */
    private fun select(spinner: Spinner, value: String, customItem: String?, onCustom: () -> Unit) {
        // Items are compared through toString, so value must match the displayed text exactly.
        val items = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
        val index = items.indexOf(value)
        if (index >= 0) {
            spinner.setSelection(index)
        } else if (customItem != null && value.isNotEmpty()) {
            spinner.setSelection(items.indexOf(customItem))
            onCustom()
        }
    }

    /**
     * Without the location grant, the previously detected coordinates stay as they were.
     */
    private fun detectLastLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Tries GPS first and then the network provider; when both have no fix, both fields are
        // set to null, clearing older coordinates.
        val location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        detectedAndroidAddLatitude = location?.latitude
        detectedAndroidAddLongitude = location?.longitude
    }

    private fun showResultsDialog(material: String, btnAddResults: Button) {
        val view = layoutInflater.inflate(R.layout.dialog_results, null)
        fun field(id: Int): EditText = view.findViewById(id)
        // The grain-distribution section shows only when the material is exactly "Silica sand".
        view.findViewById<View>(R.id.layoutGrainDist).visibility = if (material == "Silica sand") View.VISIBLE else View.GONE
        val spinnerSample = view.findViewById<Spinner>(R.id.spinnerSample)
        // Entries follow the map's insertion order, so "CUSTOM" is always the first entry.
        spinnerSample.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, processedSamplesData.keys.toList())
        spinnerSample.onItemSelectedListener = SampleSelectionListener(
            processedSamplesData, field(R.id.etLValue), field(R.id.etAValue), field(R.id.etBValue), field(R.id.etResidue),
            field(R.id.etProcessedMoisture), field(R.id.etWhiteness), field(R.id.etProcessedSiO2), field(R.id.etProcessedAl2O3),
            field(R.id.etProcessedFe2O3), field(R.id.etProcessedTiO2), field(R.id.etProcessedLOI)
        )
        val dialog = AlertDialog.Builder(this).setTitle("Test Results ($material)").setView(view)
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).show()
        // The listener receives every results field plus btnAddResults, so saving can relabel the
        // button that opened this dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ButtonFormDialogClickListener(
            material, this, field(R.id.etGrain1), field(R.id.etGrain2), field(R.id.etGrain3), field(R.id.etGrain4),
            field(R.id.etGrain5), field(R.id.etGrain6), spinnerSample, field(R.id.etSampleName),
            view.findViewById(R.id.spinnerResidueMesh), field(R.id.etProcessedSiO2), field(R.id.etProcessedAl2O3),
            field(R.id.etProcessedFe2O3), field(R.id.etProcessedTiO2), field(R.id.etProcessedCaO), field(R.id.etProcessedLOI),
            field(R.id.etProcessedMoisture), field(R.id.etWhiteness), field(R.id.etLValue), field(R.id.etAValue),
            field(R.id.etBValue), field(R.id.etResidue), btnAddResults, dialog
        ))
    }

    /**
     * Clears both held result sets and puts the button's localized "add results" label back.
     */
    fun resetAndroidSavedResultsButton(btnAddResults: Button) {
        savedAndroidResultsGrainDist = null
        savedAndroidResultsChemical = null
        btnAddResults.setText(R.string.add_results)
    }

    /**
     * Fills in the material, grade and place, and uses chemical only to decide whether "only with
     * results" starts checked.
     */
    fun showMarketplaceAlertSettingsDialog(material: String, grade: String, place: String, cookie: String, dryWet: String, grainSize: String, chemical: JSONObject?) {
        val view = layoutInflater.inflate(R.layout.dialog_alert, null)
        val etMaterial = view.findViewById<EditText>(R.id.etAlertMaterial)
        val etGrade = view.findViewById<EditText>(R.id.etAlertGrade)
        val etPlace = view.findViewById<EditText>(R.id.etAlertPlace)
        etMaterial.setText(material)
        etGrade.setText(grade)
        etPlace.setText(place)
        val cbOnlyWithResults = view.findViewById<CheckBox>(R.id.cbOnlyWithResults)
        cbOnlyWithResults.isChecked = chemical != null
        val dialog = AlertDialog.Builder(this).setTitle("Match Alert").setView(view)
            .setPositiveButton("Save", null).setNegativeButton("Cancel", null).show()
        // dryWet and grainSize are not shown in the dialog; they pass through unchanged into the
        // alert payload.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(CheckBoxDialogClickListener(
            etMaterial, etGrade, etPlace, view.findViewById(R.id.etRadiusKm), view.findViewById(R.id.cbAlertSell), this, dialog,
            view.findViewById(R.id.cbAlertBuy), view.findViewById(R.id.cbMatchGrade), view.findViewById(R.id.cbMatchDryWet),
            view.findViewById(R.id.cbMatchGrainSize), cbOnlyWithResults, cookie, dryWet, grainSize, this
        ))
    }

    private fun openNotificationTarget(intent: Intent) {
        // Checked apart from target_screen, so one intent can both open the support tab and open a
        // target.
        if (intent.getBooleanExtra("select_support_tab", false)) {
            viewPager.currentItem = 2
            loadSupportChat()
        }
        val target = intent.getStringExtra("target_screen") ?: return
        // Falls back to an empty cookie when no session is stored.
        val cookie = prefs.getString("session_cookie", "") ?: ""
        if (target == "marketplace") {
            viewPager.currentItem = 1
            refreshMarketplace(intent.getStringExtra("focus_item_id"))
        } else if (target == "ack_history") {
            val textView = TextView(this)
            textView.setPadding(48, 24, 48, 0)
            AlertDialog.Builder(this).setTitle("Acknowledged passes").setView(textView).setPositiveButton("OK", null).show()
            // The dialog appears at once with an empty text view; TextViewRunnable runs on the
            // executor with that text view and the highlight code and label.
            executor.execute(TextViewRunnable(this, cookie, intent.getStringExtra("highlight_code") ?: "", intent.getStringExtra("highlight_label") ?: "", textView))
        } else if (target.startsWith("notification_history_")) {
            // Example: "notification_history_sam" gives "sam", and the active account switches
            // only when "sam" is not already logged in.
            val username = target.removePrefix("notification_history_")
            if (username != prefs.getString("logged_username", null)) switchActiveAccount(username)
            // Reads the single notification_history key, after any account switch has been made.
            val history = JSONArray(prefs.getString("notification_history", "[]") ?: "[]")
            val text = history.objects()
                .joinToString("\n\n") { it.optString("timestamp") + "\n" + it.optString("title") + "\n" + it.optString("body") }
            AlertDialog.Builder(this).setTitle("Notifications").setMessage(text.ifEmpty { "No notifications yet" }).setPositiveButton("OK", null).show()
        }
    }

    companion object {
        /** Reference values shown as hints in the test-results dialog; "CUSTOM" leaves the built-in examples. */
        val processedSamplesData: Map<String, Map<String, String>> = linkedMapOf(
            "CUSTOM" to emptyMap(),
            "KAOLIN-P1" to mapOf("LValue" to "91.20", "AValue" to "0.80", "BValue" to "5.10", "Residue" to "0.80", "Moisture" to "4.50",
                "Whiteness" to "82", "SiO2" to "46.10", "Al2O3" to "37.20", "Fe2O3" to "0.70", "TiO2" to "1.10", "LOI" to "13.80"),
            "KAOLIN-P2" to mapOf("LValue" to "88.40", "AValue" to "1.20", "BValue" to "6.30", "Residue" to "1.50", "Moisture" to "6.00",
                "Whiteness" to "78", "SiO2" to "48.50", "Al2O3" to "34.60", "Fe2O3" to "1.10", "TiO2" to "1.60", "LOI" to "12.90")
        )

        /** Works out material, grade, dry/wet and grain size from the fields the material shows; null after a toast when a field is missing or a number does not parse. */
        private fun listingFields(
            spinnerMaterial: Spinner, etMaterial: EditText, spinnerDryWet: Spinner, spinnerGrainSize: Spinner,
            etGrainSizeCustom: EditText, spinnerGradeProcessed: Spinner, etGradeProcessedCustom: EditText, etGrade: EditText,
            etQty: EditText, etPrice: EditText, etPlace: EditText, etMapPlace: EditText, etCompany: EditText,
            etContact: EditText, etMobile: EditText, context: MainActivity
        ): JSONObject? {
            val selected = spinnerMaterial.selectedItem.toString()
            val silica = selected == "Silica sand"
            val gradeChoice = spinnerGradeProcessed.selectedItem.toString()
            val grainChoice = spinnerGrainSize.selectedItem.toString()
            val material = if (selected == "Custom") etMaterial.text.toString().trim() else selected
            // Example: silica always gives an empty grade; Crude with "custom" chosen uses the
            // typed text; a custom material uses the free-text grade box.
            val grade = when {
                silica -> ""
                selected == "Crude" || selected == "Processed" ->
                    if (gradeChoice == "custom") etGradeProcessedCustom.text.toString().trim() else gradeChoice
                else -> etGrade.text.toString().trim()
            }
            // Grain size is kept only for silica sand, and for other materials it is always empty.
            val grainSize = if (!silica) "" else if (grainChoice == "Custom") etGrainSizeCustom.text.toString().trim() else grainChoice
            val qtyText = etQty.text.toString().trim()
            val priceText = etPrice.text.toString().trim()
            val place = etPlace.text.toString().trim()
            val mobile = etMobile.text.toString().trim()
            val problem = when {
                // Empty fields are reported before bad numbers; the company, contact and map-place
                // fields are optional. Text such as "12,5" fails toFloatOrNull and triggers the
                // numbers message.
                listOf(material, qtyText, priceText, place, mobile).any { it.isEmpty() } -> "Please fill material, quantity, price, place and mobile"
                qtyText.toFloatOrNull() == null || priceText.toFloatOrNull() == null -> "Quantity and price must be numbers"
                else -> null
            }
            if (problem != null) {
                Toast.makeText(context, problem, Toast.LENGTH_SHORT).show()
                return null
            }
            // Quantity and price are stored as Float values; dry_wet is filled in for silica sand
            // only.
            return JSONObject().put("material_name", material).put("grade", grade)
                .put("dry_wet", if (silica) spinnerDryWet.selectedItem.toString() else "").put("grain_size", grainSize)
                .put("quantity", qtyText.toFloat()).put("price_per_ton", priceText.toFloat()).put("place", place)
                .put("map_place", etMapPlace.text.toString().trim()).put("company_name", etCompany.text.toString().trim())
                .put("contact_person", etContact.text.toString().trim()).put("mobile_no", mobile)
        }

        /**
         * Validates the add form and passes the parsed fields, the selected listing type and the
         * session cookie to AddListingAction; on a validation failure it returns after the toast,
         * leaving the dialog open.
         */
        @JvmStatic
        fun onFormDialogViewClick(
            spinnerType: Spinner, spinnerMaterial: Spinner, etMaterial: EditText, spinnerDryWet: Spinner,
            spinnerGrainSize: Spinner, etGrainSizeCustom: EditText, spinnerGradeProcessed: Spinner,
            etGradeProcessedCustom: EditText, etGrade: EditText, etQty: EditText, etPrice: EditText, etPlace: EditText,
            etMapPlace: EditText, etCompany: EditText, etContact: EditText, etMobile: EditText, activity: MainActivity,
            context: MainActivity, dialog: AlertDialog, spinnerPriceType: Spinner, dialogView: View, view: View?
        ) {
            val fields = listingFields(
                spinnerMaterial, etMaterial, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom, spinnerGradeProcessed,
                etGradeProcessedCustom, etGrade, etQty, etPrice, etPlace, etMapPlace, etCompany, etContact, etMobile, context
            ) ?: return
            // The Float values put by listingFields are read back with getDouble and narrowed to
            // Float again.
            AddListingAction(
                activity, dialog, spinnerType.selectedItem.toString(), fields.getString("material_name"), fields.getString("grade"),
                fields.getDouble("quantity").toFloat(), fields.getDouble("price_per_ton").toFloat(), fields.getString("place"),
                fields.getString("map_place"), fields.getString("company_name"), fields.getString("contact_person"),
                fields.getString("mobile_no"), fields.getString("dry_wet"), fields.getString("grain_size"), spinnerPriceType,
                activity.prefs.getString("session_cookie", "") ?: "", dialogView, context
            ).invoke()
        }

        @JvmStatic
        fun onJsonFormDialogClick(
            spinnerMaterial: Spinner, etMaterial: EditText, spinnerDryWet: Spinner, spinnerGrainSize: Spinner,
            etGrainSizeCustom: EditText, spinnerGradeProcessed: Spinner, etGradeProcessedCustom: EditText, etGrade: EditText,
            etQty: EditText, etPrice: EditText, etPlace: EditText, etMapPlace: EditText, etCompany: EditText,
            etContact: EditText, etMobile: EditText, activity: MainActivity, context: MainActivity, dialog: AlertDialog,
            item: JSONObject, spinnerPriceType: Spinner, view: View?
        ) {
            // Validates the edit form; when validation fails, the toast has already been shown and
            // the dialog stays open.
            val payload = listingFields(
                spinnerMaterial, etMaterial, spinnerDryWet, spinnerGrainSize, etGrainSizeCustom, spinnerGradeProcessed,
                etGradeProcessedCustom, etGrade, etQty, etPrice, etPlace, etMapPlace, etCompany, etContact, etMobile, context
            ) ?: return
            // Adds the original item's id and the chosen price type, which the add path passes on
            // separately as a spinner.
            payload.put("id", item.opt("id")).put("price_type", spinnerPriceType.selectedItem.toString())
            val cookie = activity.prefs.getString("session_cookie", "") ?: ""
            activity.loaderOverlay.visibility = View.VISIBLE
            // The request runs on the executor; on failure the dialog stays open with the server's
            // error text or the default message.
            activity.executor.execute {
                val res = activity.apiCall(activity.baseUrl + "/api/marketplace/items/edit", "POST", payload.toString(), cookie)
                activity.runOnUiThread {
                    activity.loaderOverlay.visibility = View.GONE
                    if (res.success) {
                        dialog.dismiss()
                        Toast.makeText(context, "Listing updated", Toast.LENGTH_SHORT).show()
                        activity.refreshMarketplace()
                    } else {
                        Toast.makeText(context, activity.errorText(res.body, "Failed to update listing"), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        /**
         * Keeps each non-empty trimmed field as a string under its key, and saves the results on
         * the activity only when at least one field is filled.
         */
        @JvmStatic
        fun onButtonFormDialogClick(
            material: String, activity: MainActivity, etGrain1: EditText, etGrain2: EditText, etGrain3: EditText,
            etGrain4: EditText, etGrain5: EditText, etGrain6: EditText, spinnerSample: Spinner, etSampleName: EditText,
            spinnerResidueMesh: Spinner, etProcessedSiO2: EditText, etProcessedAl2O3: EditText, etProcessedFe2O3: EditText, etProcessedTiO2: EditText,
            etProcessedCaO: EditText, etProcessedLOI: EditText, etProcessedMoisture: EditText, etWhiteness: EditText, etLValue: EditText,
            etAValue: EditText, etBValue: EditText, etResidue: EditText, btnAddResults: Button, dialog: AlertDialog, view: View?
        ) {
            fun collect(fields: Map<String, EditText>): JSONObject {
                val json = JSONObject()
                for ((key, field) in fields) field.text.toString().trim().takeIf { it.isNotEmpty() }?.let { json.put(key, it) }
                return json
            }
            // The six grain-distribution fields belong to silica sand only.
            val grainDist = if (material != "Silica sand") JSONObject() else collect(mapOf(
                "+30" to etGrain1, "30-40" to etGrain2, "40-60" to etGrain3, "60-80" to etGrain4, "80-100" to etGrain5, "-100" to etGrain6
            ))
            val chemical = collect(mapOf(
                "SiO2" to etProcessedSiO2, "Al2O3" to etProcessedAl2O3, "Fe2O3" to etProcessedFe2O3, "TiO2" to etProcessedTiO2, "CaO" to etProcessedCaO, "LOI" to etProcessedLOI,
                "Moisture" to etProcessedMoisture, "Whiteness" to etWhiteness, "LValue" to etLValue, "AValue" to etAValue,
                "BValue" to etBValue, "Residue" to etResidue
            ))
            // When both sets are empty, saving is refused and the dialog stays open.
            if (grainDist.length() == 0 && chemical.length() == 0) {
                Toast.makeText(activity, "Enter at least one result", Toast.LENGTH_SHORT).show()
                return
            }
            // Sample details are added only when chemical values exist. Example: only SiO2 "46.1"
            // entered gives a chemical object with SiO2, sample, sample_name and residue_mesh,
            // while the grain result stays null.
            if (chemical.length() > 0) {
                chemical.put("sample", spinnerSample.selectedItem.toString()).put("sample_name", etSampleName.text.toString().trim())
                    .put("residue_mesh", spinnerResidueMesh.selectedItem.toString())
            }
            activity.savedAndroidResultsGrainDist = grainDist.takeIf { it.length() > 0 }
            activity.savedAndroidResultsChemical = chemical.takeIf { it.length() > 0 }
            // A literal label; resetAndroidSavedResultsButton puts the resource string back.
            btnAddResults.text = "Test Results Added ✓"
            dialog.dismiss()
        }

        /**
         * The radius must parse as a Double: "25" passes, while "" or "25 km" shows a toast and
         * keeps the dialog open.
         */
        @JvmStatic
        fun onCheckBoxDialogClick(
            etMaterial: EditText, etGrade: EditText, etPlace: EditText, etRadiusKm: EditText, cbSell: CheckBox,
            activity: MainActivity, dialog: AlertDialog, cbBuy: CheckBox, cbMatchGrade: CheckBox, cbMatchDryWet: CheckBox,
            cbMatchGrainSize: CheckBox, cbOnlyWithResults: CheckBox, cookie: String, dryWet: String, grainSize: String,
            context: MainActivity, view: View?
        ) {
            val radiusKm = etRadiusKm.text.toString().trim().toDoubleOrNull()
            if (radiusKm == null) {
                Toast.makeText(context, "Enter the radius in km", Toast.LENGTH_SHORT).show()
                return
            }
            // The dialog closes before the request runs, so the outcome is reported only by a
            // later toast.
            dialog.dismiss()
            activity.executor.execute(OptionsRunnable(
                activity, etMaterial.text.toString().trim(), etGrade.text.toString().trim(), etPlace.text.toString().trim(),
                cookie, radiusKm, cbSell.isChecked, cbBuy.isChecked, cbMatchGrade.isChecked, cbMatchDryWet.isChecked,
                cbMatchGrainSize.isChecked, cbOnlyWithResults.isChecked, dryWet, grainSize, context
            ))
        }

        /**
         * Blocking, because it calls apiCall on the calling thread; the toast is posted back to
         * the UI thread.
         */
        @JvmStatic
        fun runWithOptions(
            activity: MainActivity, material: String, grade: String, place: String, cookie: String, radiusKm: Double,
            sell: Boolean, buy: Boolean, matchGrade: Boolean, matchDryWet: Boolean, matchGrainSize: Boolean,
            onlyWithResults: Boolean, dryWet: String, grainSize: String, context: MainActivity
        ) {
            val payload = JSONObject().put("material", material).put("grade", grade).put("place", place)
                .put("radius_km", radiusKm).put("sell", sell).put("buy", buy).put("match_grade", matchGrade)
                .put("match_dry_wet", matchDryWet).put("match_grain_size", matchGrainSize)
                .put("only_with_results", onlyWithResults).put("dry_wet", dryWet).put("grain_size", grainSize)
            // Coordinates come from the last add-listing dialog and are sent only when both exist.
            if (activity.detectedAndroidAddLatitude != null && activity.detectedAndroidAddLongitude != null) {
                payload.put("latitude", activity.detectedAndroidAddLatitude).put("longitude", activity.detectedAndroidAddLongitude)
            }
            val res = activity.apiCall(activity.baseUrl + "/api/marketplace/alerts", "POST", payload.toString(), cookie)
            activity.runOnUiThread {
                val message = if (res.success) "Match alert saved" else activity.errorText(res.body, "Failed to save alert")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Reuses the status_all endpoint and reads its ack_history array; runs on the calling
         * thread, with the text set on the UI thread.
         */
        @JvmStatic
        fun runWithTextView(activity: MainActivity, cookie: String, highlightCode: String, highlightLabel: String, textView: TextView) {
            val res = activity.apiCall(activity.baseUrl + "/api/status_all", "GET", null, cookie)
            val text = if (!res.success) activity.errorText(res.body, "Could not load passes") else {
                val acks = JSONObject(res.body).optJSONArray("ack_history") ?: JSONArray()
                acks.objects().joinToString("\n") {
                    val code = it.optString("code")
                    val label = it.optString("label")
                    // A row is marked only when both its code and its label match. Example: code
                    // "X1" and label "A" give "▶ [A | DC] X1  " followed by the time string.
                    val mark = if (code == highlightCode && label == highlightLabel) "▶ " else ""
                    "$mark[$label | ${it.optString("bot_type").uppercase()}] $code  ${it.optString("time_str")}"
                }.ifEmpty { "No acknowledged passes" }
            }
            activity.runOnUiThread { textView.text = text }
        }
    }
}
