/*
 * Base for the app tests. Before each test it starts a StubServer with alice and bob, points the
 * app's base_url at that server and grants the notification permission, and after each test it
 * stops the server. The helpers end in settle, so background work and its UI callbacks are
 * finished before the tests assert.
 */
package com.quanezo.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

/** The stand-in server on 127.0.0.1 with two users, and the app started against it as a user starts it. */
abstract class AppTestBase {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the app itself uses, so tests seed and inspect app state
     * through it.
     */
    val prefs get() = app.getSharedPreferences("QuaneZoSess", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = StubServer(mapOf("alice" to "pw-alice", "bob" to "pw-bob"))
        prefs.edit().putString("base_url", server.baseUrl).commit()
        // Location is not granted here; tests that need it grant it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() = server.stop()

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(it) }

    /** Waits for the executor's work and the UI callbacks it posts. */
    fun settle(activity: MainActivity) = repeat(3) {
        // Waiting on an empty submitted task blocks until the executor reaches it; idling the main
        // looper then runs the callbacks posted so far. Three rounds cover a callback that starts
        // more background work.
        activity.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestDialog() as AlertDialog

    fun type(dialog: AlertDialog, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) dialog.findViewById<EditText>(id)!!.setText(text)
    }

    fun save(activity: MainActivity, dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity)
    }

    /** Taps a tab button, so that its page is bound and shown. */
    fun page(activity: MainActivity, tabId: Int): MainActivity {
        activity.findViewById<android.view.View>(tabId).performClick()
        settle(activity)
        return activity
    }

    fun signIn(activity: MainActivity, username: String, password: String) {
        // A fresh launch already shows the sign-in dialog; otherwise it is opened from the
        // settings page.
        if (!dialog().isShowing) page(activity, R.id.btnTabSettings).findViewById<android.view.View>(R.id.btnAddAccount).performClick()
        type(dialog(), R.id.etUsername to username, R.id.etPassword to password)
        save(activity, dialog())
    }

    /** Input the PC agent or admin gives the stand-in server. */
    fun post(path: String, json: JSONObject): Int {
        val conn = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
        return conn.responseCode.also { conn.disconnect() }
    }
}
