/*
 * Drives LockingService under Robolectric: a shadow UsageStatsManager receives a usage record for
 * a chosen package, and the shadow WindowManager's added views are read back as the overlays the
 * service has drawn. Each test sets the package in front before the service checks. It does this
 * either by starting the service with a command or by calling monitorLock directly and then
 * idling. The @Before step grants overlay permission and sets the profile's allowed list to one
 * package, so a test that needs the permission denied must switch it off itself.
 */
package com.miribex.controler

import android.app.usage.UsageStatsManager
import android.view.WindowManager
import com.miribex.controler.service.LockingService
import com.miribex.controler.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

class LockingServiceTest : AppTest() {

    @Before
    fun lockedProfile() {
        ShadowSettings.setCanDrawOverlays(true)
        // App.sWhiteApps is a shared static list, so every test starts with com.example.books as
        // the only allowed package; the third test puts that package in front to see it left
        // alone.
        App.sWhiteApps = arrayListOf("com.example.books")
    }

    /**
     * Adds a daily-interval record that spans the minute before now and was last used at now.
     * Passing a later now, as the third test does with +1000 ms, makes that record newer than one
     * added earlier in the same test.
     */
    private fun inFront(packageName: String, now: Long = System.currentTimeMillis()) {
        val stats = UsageStatsBuilder.newBuilder().setPackageName(packageName)
            .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats)
    }

    /**
     * The views added through the app's WindowManager, as tracked by its shadow; an empty list
     * means no overlay is on screen.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Test
    fun anAppOutsideTheProfileGetsTheOverlayThenThisAppComesBackLocked() {
        inFront("com.example.game")
        // startCommand(0, 1) passes flags 0 and start id 1, and the finally block destroys the
        // service even when an assertion fails.
        val controller = Robolectric.buildService(LockingService::class.java).create().startCommand(0, 1)
        try {
            idleUntil { overlays().isNotEmpty() }
            // Once the overlay has appeared, 3000 more of idle time must remove it and start
            // MainActivity with isResume set to true.
            idle(3000)
            assertTrue(overlays().isEmpty())
            val back = nextActivity()!!
            assertEquals(MainActivity::class.java.name, back.component!!.className)
            assertTrue(back.getBooleanExtra("isResume", false))
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun theOverlayShowsOnceItsPermissionIsGranted() {
        // Overlay permission is switched off here, overriding the @Before step. The first check
        // must then draw nothing, and the same service must draw exactly one overlay once the
        // permission is granted, with no new start command.
        ShadowSettings.setCanDrawOverlays(false)
        inFront("com.example.game")
        val service = Robolectric.buildService(LockingService::class.java).create().get()
        service.monitorLock()
        idle()
        assertTrue(overlays().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        service.monitorLock()
        idle()
        assertEquals(1, overlays().size)
    }

    @Test
    fun theProfilesOwnAppsAndThisAppAreLeftAlone() {
        val service = Robolectric.buildService(LockingService::class.java).create().get()
        inFront("com.example.books")
        service.monitorLock()
        idle()
        // A timestamp 1000 ms ahead makes this app's own record newer than the books record added
        // above.
        inFront(app.packageName, System.currentTimeMillis() + 1000)
        service.monitorLock()
        idle()
        assertTrue(overlays().isEmpty())
    }
}
