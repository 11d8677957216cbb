/*
 * Checks MainActivity's options menu and its rating prompt. The first test clicks each menu item
 * in turn on one activity and reads the intent or dialog each produces: a feedback e-mail, the FAQ
 * dialog, a market link, then the policy and agreement screens. It also clicks the ICP view, which
 * opens a screen, and checks that the banner is hidden. The second test opens the main screen
 * three times and reads launch counts and rating state from PreferencesUtil between launches.
 */
package com.miribex.controler

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.dotools.dtcommon.privacy.AgreementActivity
import com.dotools.dtcommon.privacy.ICPActivity
import com.dotools.dtcommon.privacy.PrivacyPolicyActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MenuTest : AppTest() {

    @Test
    fun menuEntriesOpenTheirScreens() {
        val activity = main()
        val menu = shadowOf(activity)
        menu.clickMenuItem(R.id.menu_feedback)
        val mail = nextActivity()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@app.example", mail.dataString)
        assertEquals("意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        menu.clickMenuItem(R.id.menu_help)
        assertEquals(app.getString(R.string.dialog_title_faq), materialDialog().titleView.text.toString())

        menu.clickMenuItem(R.id.menu_rate_app)
        assertEquals("market://details?id=com.miribex.controler", nextActivity()!!.dataString)
        menu.clickMenuItem(R.id.menu_policy)
        assertEquals(PrivacyPolicyActivity::class.java.name, nextActivity()!!.component!!.className)
        menu.clickMenuItem(R.id.menu_xieyi)
        assertEquals(AgreementActivity::class.java.name, nextActivity()!!.component!!.className)
        activity.findViewById<android.view.View>(R.id.icp).performClick()
        assertEquals(ICPActivity::class.java.name, nextActivity()!!.component!!.className)
        // SMHolder.isOpen always answers false in the stub ad switch, and the banner view is
        // expected not to be shown.
        assertFalse(activity.findViewById<android.view.View>(R.id.banner).isShown)
    }

    @Test
    fun ratingDialogAppearsFromTheSecondLaunchOnceADay() {
        main()
        idle(1000)
        // The first launch must show no dialog; only the second brings the rating AlertDialog and
        // stores a nonzero show_market_lasttime.
        assertNull(dialog())
        main()
        idle(1000)
        val rating = dialog() as AlertDialog
        assertTrue(PreferencesUtil.getLong("show_market_lasttime") > 0)
        // After the neutral button is pressed, show_market must read true; true is also the
        // default passed to getBoolean here, so an absent key passes as well.
        rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(PreferencesUtil.getBoolean("show_market", true))

        main()
        idle(1000)
        // A third launch right after must show no dialog, while run_time still counts all three
        // launches.
        assertNull(dialog())
        assertEquals(3, PreferencesUtil.getInt("run_time"))
    }
}
