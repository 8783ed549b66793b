package com.quanezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): the stand-in server on 127.0.0.1 with the
 * users given as -Dusers=name:password,..., the app launched in Robolectric as a user launches it,
 * the screen rendered to target/screen.png and the texts on it printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTestBase() {

    @Test
    fun start() {
        server.stop()
        server = stubs.StubServer(System.getProperty("users", "demo:demo").split(",").associate { it.substringBefore(":") to it.substringAfter(":") })
        prefs.edit().putString("base_url", server.baseUrl).commit()
        val activity = launch()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val dialogView = dialog().window!!.decorView
        canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
        dialogView.draw(canvas)
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen rendered to target/screen.png; texts on screen:")
        for (root in listOf(screen, dialogView)) printTexts(root)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) println("  " + view.text.ifEmpty { "[" + view.hint + "]" })
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
