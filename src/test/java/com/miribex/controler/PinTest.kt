/*
 * Exercises DialogUtils' PIN dialogs on one MainActivity, opened fresh before each test. fill
 * types both fields of the latest dialog, sets its backup box when it has one, presses OK and
 * idles. enter opens the unlock pad, types the digits through enterPin and reports whether the
 * success listener fired. Results are read both from App's static fields and from PreferencesUtil,
 * so each check covers memory and storage together.
 */
package com.miribex.controler

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.DialogUtils
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PinTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun openMain() {
        activity = main()
    }

    private fun fill(first: String, second: String, backup: Boolean = false) {
        val view = materialDialog().customView!!
        view.findViewById<EditText>(R.id.pin1).setText(first)
        view.findViewById<EditText>(R.id.pin2).setText(second)
        // The ?. lets fill work on a dialog that has no backup box.
        view.findViewById<CheckBox>(R.id.chkpinbak)?.isChecked = backup
        view.findViewById<Button>(R.id.okBtn).performClick()
        idle()
    }

    @Test
    fun setPinChecksEmptyFieldsAndMismatchThenSavesAMatch() {
        DialogUtils.showSetPinDialog(activity)
        fill("", "")
        assertEquals("请输入密码", toast())
        // Empty fields give a toast and leave the dialog open, so the next fill types into that
        // same dialog.
        assertTrue(materialDialog().isShowing)

        fill("1111", "2222")
        assertEquals(app.getString(R.string.toast_error_pin_not_validated), toast())
        // A mismatch must leave sPin still empty.
        assertEquals("", App.sPin)

        DialogUtils.showSetPinDialog(activity)
        fill("2580", "2580", backup = true)
        assertEquals("2580", App.sPin)
        assertEquals("2580", PreferencesUtil.getString("pin"))
        assertTrue(App.sIsPinBak)
        assertTrue(PreferencesUtil.getBoolean("isPinBak"))
    }

    @Test
    fun modifyPinReplacesThePinOnlyOnAMatch() {
        App.sPin = "1111"
        DialogUtils.showModifyPinDialog(activity)
        fill("2222", "3333")
        // Mismatched new PINs must keep the old one.
        assertEquals("1111", App.sPin)
        DialogUtils.showModifyPinDialog(activity)
        fill("2222", "2222")
        assertEquals("2222", App.sPin)
        assertEquals("2222", PreferencesUtil.getString("pin"))
    }

    private fun enter(digits: String): Boolean {
        var opened = false
        // DIALOG_PWD_UNLOCK selects the unlock pad. opened flips only if onSuccess runs before
        // enter returns, so a success that arrived later would read as a failure.
        DialogUtils.showInputPinDialog(DialogUtils.DIALOG_PWD_UNLOCK, activity, object : onPwdListener {
            override fun onSuccess() {
                opened = true
            }
        })
        val pad = materialDialog()
        assertEquals(app.getString(R.string.dialog_msg_pin), pad.titleView.text.toString())
        val shown = pad.customView!!.findViewById<EditText>(R.id.inputpwd)
        enterPin(digits)
        // The pad must echo each typed digit into its field.
        assertEquals(digits, shown.text.toString())
        return opened
    }

    @Test
    fun pinPadTakesThePinAndTheBackupPinOnlyWhenEnabled() {
        App.sPin = "2580"
        assertTrue(enter("2580"))
        assertFalse(enter("1234"))
        assertEquals(app.getString(R.string.toast_wrong_pin), toast())
        // With backup off, only the set PIN opens the pad, and 1234 gives the wrong-PIN toast.
        // Once sIsPinBak is on, 1234 is accepted too, while 9999 still fails.
        App.sIsPinBak = true
        assertTrue(enter("1234"))
        assertFalse(enter("9999"))
    }
}
