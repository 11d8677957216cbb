/*
 * Tests launching from the launcher intent. SplashActivity shows an agreement dialog and stores
 * the answer as isFirstAgreement. Analytics init comes only after agreeing, and MainActivity is
 * started once the main looper advances. Further tests check that a later launch skips the dialog,
 * that recreating the splash starts MainActivity once, and that App.onCreate reloads saved
 * preferences into App's static fields.
 */
package com.miribex.controler

import android.app.AlertDialog
import android.content.DialogInterface
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.ui.SplashActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {

    private fun launch(): SplashActivity {
        // Also checks that the manifest's launcher entry is SplashActivity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    @Test
    fun agreeingSavesConsentSetsUpSdksAndGoesOnToMain() {
        launch()
        val agreement = dialog() as AlertDialog
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Advances the main looper's clock so the delayed start of MainActivity runs.
        idle(3000)

        assertFalse(PreferencesUtil.getBoolean("isFirstAgreement", true))
        // The init message under the UMPostUtils log tag shows that Utils.initThirdSdk ran after
        // agreeing.
        assertTrue(loggedEvents().contains("init"))
        assertTrue(loggedEvents().contains("submitPolicyGrant true"))
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun disagreeingRecordsRefusalAndStaysOnSplash() {
        val splash = launch()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(5000)

        assertTrue(PreferencesUtil.getBoolean("isFirstAgreement", false))
        assertTrue(loggedEvents().contains("submitPolicyGrant false"))
        // Refusing must not start the SDKs that wait for agreement.
        assertFalse(loggedEvents().contains("init"))
        assertNull(nextActivity())
        assertFalse(splash.isFinishing)
    }

    @Test
    fun laterLaunchGoesStraightOnToMain() {
        PreferencesUtil.saveValue("isFirstAgreement", false)
        launch()
        assertNull(dialog())
        idle(3000)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun turningTheScreenDuringTheSplashOpensMainOnlyOnce() {
        PreferencesUtil.saveValue("isFirstAgreement", false)
        // recreate destroys and rebuilds the splash; if both instances kept a pending start,
        // MainActivity would be started twice, which the second nextActivity check rules out.
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        idle(5000)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        assertNull(nextActivity())
    }

    @Test
    fun appLoadsSavedState() {
        PreferencesUtil.saveValue("pin", "4321")
        PreferencesUtil.saveValue("profile", "whiteapps_kid")
        PreferencesUtil.saveValue("isRebootLock", true)
        PreferencesUtil.saveValue("isLocking", true)
        // Calling onCreate again reloads the preferences just saved into the fields that
        // freshState reset.
        app.onCreate()
        assertEquals("4321", App.sPin)
        assertEquals("whiteapps_kid", App.sProfile)
        assertTrue(App.sIsRebootLock)
        assertTrue(App.sCurLocking)
    }
}
