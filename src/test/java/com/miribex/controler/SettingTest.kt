/*
 * Reaches SettingActivity the way a user would. With sPin set, the preferences menu item opens an
 * unlock dialog, the PIN is typed, and the intent that this starts is used to build the settings
 * screen. The test then toggles each option and checks App's static flag and its preference
 * together. It finishes with the modify-PIN entry and the back button.
 */
package com.miribex.controler

import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.miribex.controler.ui.SettingActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingTest : AppTest() {

    @Test
    fun settingsAreReachedThroughThePinAndKeepTheirChoices() {
        App.sPin = "2580"
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menu_prefs)
        assertEquals(app.getString(R.string.dialog_title_unlock_preferences), materialDialog().titleView.text.toString())
        enterPin("2580")
        val intent = nextActivity()!!
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        // The version label must read "v " followed by the version name.
        assertEquals("v 1.1.8", settings.findViewById<TextView>(R.id.versionTxt).text.toString())

        val reboot = settings.findViewById<CheckBox>(R.id.reboot_chk)
        reboot.performClick()
        // Turning reboot lock on first asks for confirmation; the negative action must leave the
        // box unchecked and the flag off.
        materialDialog().click(DialogAction.NEGATIVE)
        assertFalse(reboot.isChecked)
        assertFalse(App.sIsRebootLock)
        reboot.performClick()
        // The positive action must turn the flag on in App and in preferences, and also open this
        // app's details page in system settings.
        materialDialog().click(DialogAction.POSITIVE)
        assertTrue(App.sIsRebootLock)
        assertTrue(PreferencesUtil.getBoolean("isRebootLock"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity()!!.action)
        // Turning it off again needs no dialog and clears both places at once.
        reboot.performClick()
        assertFalse(App.sIsRebootLock || PreferencesUtil.getBoolean("isRebootLock"))

        val backup = settings.findViewById<CheckBox>(R.id.backup_pwd_chk)
        backup.performClick()
        assertTrue(App.sIsPinBak && PreferencesUtil.getBoolean("isPinBak"))
        backup.performClick()
        assertFalse(App.sIsPinBak || PreferencesUtil.getBoolean("isPinBak"))

        settings.findViewById<View>(R.id.modify_pwd_layout).performClick()
        // The modify-PIN dialog is recognised by its second PIN field.
        assertTrue(materialDialog().customView!!.findViewById<View>(R.id.pin2) != null)
        settings.findViewById<View>(R.id.back_img).performClick()
        assertTrue(settings.isFinishing)
    }
}
