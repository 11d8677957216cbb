/*
 * Tests the lock flow on MainActivity in the order its checks run. With no PIN, a set-PIN dialog
 * appears; with no picked apps, a toast; without usage access, a warning that opens the
 * usage-access settings. Entering the PIN then locks the screen, saves isLocking and starts
 * LockingService. A wrong PIN keeps it locked, and the right one unlocks and stops the service.
 * The second test covers the overlay-permission request and both of its results. StatusBarManager
 * is shadowed so status-bar collapses can be counted.
 */
package com.miribex.controler

import android.app.AppOpsManager
import android.app.Activity
import android.app.StatusBarManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.miribex.controler.service.LockingService
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PreferencesUtil
import com.miribex.controler.utils.SerializableUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings

/**
 * Replaces StatusBarManager so collapsePanels, which Utils.collapseStatusBar reaches by
 * reflection, only counts calls.
 */
@Implements(StatusBarManager::class)
class CountingStatusBarManager {
    @Implementation
    fun collapsePanels() {
        collapses++
    }

    companion object {
        /**
         * Static so a test can reset and read it no matter which instance was called.
         */
        var collapses = 0
    }
}

@Config(shadows = [CountingStatusBarManager::class])
class LockTest : AppTest() {

    @Before
    fun usageAccessScreen() {
        val screen = ResolveInfo().apply {
            // Marked default because PackageUtils.isNoOption queries with MATCH_DEFAULT_ONLY,
            // which would otherwise not find this screen.
            isDefault = true
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.settings"
                name = "UsageAccessSettings"
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), screen)
        // Each test starts with usage access off, so isNoSwitch is false until a test sets
        // MODE_ALLOWED.
        usageAccess(AppOpsManager.MODE_IGNORED)
    }

    private fun usageAccess(mode: Int) {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    private fun mainWithProfile(): MainActivity {
        App.sProfile = "whiteapps_kid"
        installApp("com.example.game", "Game")
        // Written under the profile name, so MainActivity has one picked app and gets past the
        // pick check.
        SerializableUtils.inputSerializableFile(arrayListOf("com.example.game"), App.sProfile)
        return main()
    }

    @Test
    fun lockAsksInTurnThenLocksAndUnlockRestores() {
        var activity = main()
        val lock = activity.findViewById<Button>(R.id.button_lock)
        lock.performClick()
        assertEquals(app.getString(R.string.dialog_title_set_pin), materialDialog().titleView.text.toString())
        // Set directly instead of through the set-PIN dialog, so the next tap reaches the pick
        // check.
        App.sPin = "2580"
        lock.performClick()
        assertEquals(app.getString(R.string.toast_error_req_pick_apps), toast())

        activity = mainWithProfile()
        activity.findViewById<Button>(R.id.button_lock).performClick()
        assertEquals(app.getString(R.string.dialog_msg_warning_enable_usage_access), materialDialog().contentView!!.text.toString())
        materialDialog().click(DialogAction.POSITIVE)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity()!!.action)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        // The overlay permission is granted so locking starts the service at once; the second test
        // covers it missing.
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<Button>(R.id.button_lock).performClick()
        enterPin("2580")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_profile_header_locked).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_profile_header).visibility)
        assertEquals(app.getString(R.string.app_name), activity.findViewById<TextView>(R.id.textview_locked_profile_title).text)
        assertTrue(PreferencesUtil.getBoolean("isLocking"))
        assertEquals(LockingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // While locked, back must not leave the screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        CountingStatusBarManager.collapses = 0
        // While locked, a system UI visibility change must collapse the status bar exactly once.
        activity.window.decorView.dispatchSystemUiVisibilityChanged(0)
        assertEquals(1, CountingStatusBarManager.collapses)

        activity.findViewById<View>(R.id.button_unlock).performClick()
        // Wrong PIN: the locked header stays.
        enterPin("1111")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_profile_header_locked).visibility)
        activity.findViewById<View>(R.id.button_unlock).performClick()
        enterPin("2580")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_profile_header).visibility)
        assertFalse(PreferencesUtil.getBoolean("isLocking"))
        assertEquals(LockingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val collapses = CountingStatusBarManager.collapses
        // After unlocking, the same change must collapse nothing.
        activity.window.decorView.dispatchSystemUiVisibilityChanged(0)
        assertEquals(collapses, CountingStatusBarManager.collapses)
    }

    @Test
    fun withoutOverlayPermissionTheServiceStartsOnceItIsGranted() {
        App.sPin = "2580"
        usageAccess(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(false)
        val activity = mainWithProfile()
        activity.findViewById<Button>(R.id.button_lock).performClick()
        enterPin("2580")
        // Without overlay permission, entering the PIN starts no service and instead shows a
        // dialog asking for it.
        assertNull(shadowOf(app).nextStartedService)
        materialDialog().click(DialogAction.POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        // A canceled result toasts failure and still starts no service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("授权失败", toast())
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted before the result arrives, it toasts success and starts
        // LockingService.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("授权成功", toast())
        assertEquals(LockingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
