/*
 * Launches the app as a home screen would, from the manifest's launcher intent, and prints what is
 * visible instead of asserting anything. After setup it lets three seconds of main-looper time
 * pass so delayed work can run. It then prints the application class, the activity built from the
 * launch intent and the texts of that activity's visible views. Last, it prints the texts of the
 * latest dialog if one is still showing.
 */
package com.miribex.controler

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The README's start command: Robolectric plays the host and starts the app from the manifest's
 * launcher intent, then prints the screen in front, its visible texts and the dialog showing.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        println("== application: ${app.javaClass.name}")
        println("== screen in front: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("   $it") }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== dialog showing:")
            texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
    }

    /**
     * Collects depth-first, in child order. A view that is not shown hides its whole subtree, and
     * a TextView gives its text unless it is blank; Button and EditText count here, being TextView
     * subclasses. Other views give nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
