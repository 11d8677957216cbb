/*
 * Simulates a device start. boot reruns the Application's onCreate, sends ACTION_BOOT_COMPLETED
 * and idles, so the preferences each test saves are already in place when both run. Only with
 * isRebootLock and isLocking both true must MainActivity come back with isResume and
 * LockingService be started. The second test tries each flag alone, over two boots.
 */
package com.miribex.controler

import android.content.Intent
import com.miribex.controler.service.LockingService
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RebootTest : AppTest() {

    private fun boot() {
        // onCreate runs again here, after the test has saved its preferences, as it would on a
        // real start.
        app.onCreate()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
    }

    @Test
    fun withRebootLockOnAndALockActiveTheAppComesBackLocked() {
        PreferencesUtil.saveValue("isRebootLock", true)
        PreferencesUtil.saveValue("isLocking", true)
        boot()
        val main = nextActivity()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("isResume", false))
        assertEquals(LockingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun otherwiseItDoesNothing() {
        // First boot: only isRebootLock is set. Second boot: isRebootLock is switched off and only
        // isLocking is on.
        PreferencesUtil.saveValue("isRebootLock", true)
        boot()
        PreferencesUtil.saveValue("isRebootLock", false)
        PreferencesUtil.saveValue("isLocking", true)
        boot()
        // The checks come after both boots, so neither boot may have started an activity or a
        // service.
        assertNull(nextActivity())
        assertNull(shadowOf(app).nextStartedService)
    }
}
