package com.miribex.controler

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Base of the jobs' tests. Robolectric builds a new App for each test, but the Kotlin objects and
 * companions keep their state within one sandbox, so each test starts from empty preferences and
 * the state App.initConfig gives them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun freshState() {
        PreferencesUtil.clear()
        App.sPin = ""
        App.sImagePath = ""
        App.sProfile = ""
        App.sIsRebootLock = false
        App.sIsPinBak = false
        App.sCurLocking = false
        App.sWhiteApps = ArrayList()
        ShadowLog.clear()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun materialDialog(): MaterialDialog = dialog() as MaterialDialog

    fun MaterialDialog.click(action: DialogAction) {
        getActionButton(action).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** MainActivity past its first-run help dialog. */
    fun main(): MainActivity {
        PreferencesUtil.saveValue("isShowFirstHelp", true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Types the digits on the PIN pad showing, then presses its unlock button. */
    fun enterPin(pin: String) {
        val pad = materialDialog()
        for (digit in pin) {
            pad.customView!!.findViewById<Button>(app.resources.getIdentifier("button$digit", "id", app.packageName))
                .performClick()
        }
        pad.click(DialogAction.POSITIVE)
    }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun loggedEvents(): List<String> = ShadowLog.getLogsForTag("UMPostUtils").map { it.msg }

    /** Installs a launchable app in Robolectric's package manager. */
    fun installApp(packageName: String, label: String, system: Boolean = false) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }
}
