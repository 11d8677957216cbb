/*
 * Shows the app's MaterialDialog-based dialogs: first-run help, a prompt to grant usage access,
 * setting and changing a PIN, a numeric pad to enter the PIN, and a rating prompt. One-time and
 * once-per-day behaviour is kept through flags and timestamps in PreferencesUtil. The PIN dialogs
 * write the PIN both to preferences and to the static fields on App, and showInputPinDialog checks
 * input against those App fields. The caller learns of a correct PIN only through its
 * onPwdListener.
 */
package com.miribex.controler.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.dotools.dtcommon.privacy.PraiseDialog
import com.dotools.dtcommon.utils.TimeUtils
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.App
import com.miribex.controler.R
import com.miribex.controler.onPwdListener
import com.afollestad.materialdialogs.MaterialDialog

class DialogUtils {
    companion object {

        /**
         * Action codes for showInputPinDialog; they only choose the dialog title, and the PIN
         * check is the same for all three.
         */
        var DIALOG_PWD_SETTING = 0

        var DIALOG_PWD_UNLOCK = 1

        var DIALOG_PWD_LOCK = 2

        fun showFirstHelp(cxt: Context) {
            if (!PreferencesUtil.getBoolean("isShowFirstHelp")) {
                MaterialDialog.Builder(cxt)
                        .title(R.string.dialog_title_getting_started)
                        .content(R.string.dialog_msg_getting_started)
                        .positiveText(R.string.button_ok)
                        .onPositive { dialog, _ -> dialog.dismiss() }
                        .show()
                // The flag is saved right after show(), not when OK is tapped, so the help appears
                // once even if the dialog is dismissed some other way.
                PreferencesUtil.saveValue("isShowFirstHelp", true)
            }
        }

        /**
         * Returns true at once when no dialog is needed; otherwise it shows the dialog and returns
         * false, so callers should stop and wait for the user to come back from Settings.
         */
        fun showUSAGEDialog(cxt: Context): Boolean {
            // Skips the dialog when PackageUtils.isNoOption is false or PackageUtils.isNoSwitch is
            // true, and logs a "usage_ok" event in that case.
            if (!PackageUtils.isNoOption(cxt.applicationContext) || PackageUtils.isNoSwitch(cxt.applicationContext)) {
                UMPostUtils.onEvent(cxt, "usage_ok")
                return true
            } else {
                // The positive button only opens the system usage-access settings screen; the
                // result is not checked here.
                MaterialDialog.Builder(cxt)
                        .title(R.string.dialog_title_usage_access)
                        .content(R.string.dialog_msg_warning_enable_usage_access)
                        .positiveText(R.string.button_ok)
                        .negativeText(R.string.button_cancel)
                        .onPositive { materialDialog, dialogAction ->
                            cxt.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                        }
                        .show()
            }
            return false
        }

        fun showSetPinDialog(cxt: Context) {
            val dialog: MaterialDialog = MaterialDialog.Builder(cxt)
                    .title(R.string.dialog_title_set_pin)
                    .customView(R.layout.dialog_first_pin, true)
                    .show()
            // customView is non-null here because the builder was given a layout; the views below
            // are looked up in that inflated layout.
            val view: View = dialog.customView!!
            val pin1: EditText = view.findViewById(R.id.pin1)
            val pin2: EditText = view.findViewById(R.id.pin2)
            val chkpinbak: CheckBox = view.findViewById(R.id.chkpinbak)
            val cannelBtn: Button = view.findViewById(R.id.cannelBtn)
            val okBtn: Button = view.findViewById(R.id.okBtn)

            // The checkbox starts from the in-memory App flag rather than from preferences.
            chkpinbak.isChecked = App.sIsPinBak

            cannelBtn.setOnClickListener { dialog.dismiss() }

            okBtn.setOnClickListener {
                // Both fields must be non-empty; otherwise a toast is shown and the dialog stays
                // open.
                if (!TextUtils.isEmpty(pin1.text) && !TextUtils.isEmpty(pin2.text)) {
                    if (pin1.text != null && pin1.text.toString() == pin2.text.toString()) {
                        // The PIN goes to preferences for later launches and into App.sPin for the
                        // current session's checks.
                        PreferencesUtil.saveValue("pin", pin1.text.toString())
                        App.sPin = pin1.text.toString()
                    } else {
                        Utils.showToast(cxt = cxt, resId = R.string.toast_error_pin_not_validated)
                    }
                    // Checking the box only ever turns the flag on; leaving it unchecked does not
                    // clear a value saved earlier.
                    if (chkpinbak.isChecked) {
                        PreferencesUtil.saveValue("isPinBak", true)
                        App.sIsPinBak = true
                    }
                    dialog.dismiss()
                } else
                    Utils.showToast(cxt = cxt, title = "请输入密码")
            }
        }

        /**
         * Like showSetPinDialog but without the backup checkbox: both fields must be filled and
         * equal for the new PIN to be saved.
         */
        fun showModifyPinDialog(cxt: Context) {
            val dialog: MaterialDialog = MaterialDialog.Builder(cxt)
                    .title(R.string.dialog_title_set_pin)
                    .customView(R.layout.dialog_modify_pin, true)
                    .show()
            val view: View = dialog.customView!!
            val pin1: EditText = view.findViewById(R.id.pin1)
            val pin2: EditText = view.findViewById(R.id.pin2)
            val cannelBtn: Button = view.findViewById(R.id.cannelBtn)
            val okBtn: Button = view.findViewById(R.id.okBtn)

            cannelBtn.setOnClickListener { dialog.dismiss() }

            okBtn.setOnClickListener { v ->
                if (!TextUtils.isEmpty(pin1.text) && !TextUtils.isEmpty(pin2.text)) {
                    if (pin1.text != null && pin1.text.toString() == pin2.text.toString()) {
                        PreferencesUtil.saveValue("pin", pin1.text.toString())
                        App.sPin = pin1.text.toString()
                    } else {
                        Utils.showToast(cxt, R.string.toast_error_pin_not_validated)
                    }
                    dialog.dismiss()
                } else
                    Utils.showToast(cxt = cxt, title = "请输入密码")
            }
        }
        /**
         * Builds a PIN pad whose digit buttons append to a local string; the positive button
         * checks it and calls listener.onSuccess only on a match.
         */
        fun showInputPinDialog(action: Int, cxt: Context, listener: onPwdListener) {
            // Shared by the digit-button closures and the positive-button closure, so the check
            // sees every digit tapped since the dialog opened.
            var inputPwd = ""
            var title = ""

            // An action value that matches none of the three codes leaves the title empty.
            if (action == DIALOG_PWD_UNLOCK) {
                title = cxt.getString(R.string.dialog_msg_pin)
            } else if (action == DIALOG_PWD_SETTING) {
                title = cxt.getString(R.string.dialog_title_unlock_preferences)
            } else if (action == DIALOG_PWD_LOCK) {
                title = "在锁前请先输入密码,避免忘记密码无法解锁"
            }
            // Only the positive button is configured, and a wrong PIN just shows a toast. Either
            // way the listener learns only of success; it is never told of a failure.
            val view: View = MaterialDialog.Builder(cxt)
                    .title(title)
                    .customView(R.layout.layout_pin_pad, true)
                    .positiveText(R.string.button_unlock)
                    .onPositive { dialog, which ->
                        if (!TextUtils.isEmpty(inputPwd) && inputPwd == App.sPin) {
                            listener.onSuccess()
                        } else if (App.sIsPinBak && inputPwd == App.sPinBak) {
                            listener.onSuccess()
                        } else {
                            Utils.showToast(cxt = cxt, resId = R.string.toast_wrong_pin)
                        }
                    }
                    .show().customView!!

            // The EditText only mirrors inputPwd, which is rebuilt with setText after each tap;
            // the check reads inputPwd, not this field.
            val inputPin: EditText = view.findViewById(R.id.inputpwd)
            val button1: Button = view.findViewById(R.id.button1)
            val button2: Button = view.findViewById(R.id.button2)
            val button3: Button = view.findViewById(R.id.button3)
            val button4: Button = view.findViewById(R.id.button4)
            val button5: Button = view.findViewById(R.id.button5)
            val button6: Button = view.findViewById(R.id.button6)
            val button7: Button = view.findViewById(R.id.button7)
            val button8: Button = view.findViewById(R.id.button8)
            val button9: Button = view.findViewById(R.id.button9)
            val button0: Button = view.findViewById(R.id.button0)

            // There is no delete key, so the entry can only grow; for example, tapping 1, 2, 3
            // gives "123".
            button1.setOnClickListener {
                inputPwd += "1"
                inputPin.setText(inputPwd)
            }
            button2.setOnClickListener {
                inputPwd += "2"
                inputPin.setText(inputPwd)
            }
            button3.setOnClickListener {
                inputPwd += "3"
                inputPin.setText(inputPwd)
            }
            button4.setOnClickListener {
                inputPwd += "4"
                inputPin.setText(inputPwd)
            }
            button5.setOnClickListener {
                inputPwd += "5"
                inputPin.setText(inputPwd)
            }
            button6.setOnClickListener {
                inputPwd += "6"
                inputPin.setText(inputPwd)
            }
            button7.setOnClickListener {
                inputPwd += "7"
                inputPin.setText(inputPwd)
            }
            button8.setOnClickListener {
                inputPwd += "8"
                inputPin.setText(inputPwd)
            }
            button9.setOnClickListener {
                inputPwd += "9"
                inputPin.setText(inputPwd)
            }
            button0.setOnClickListener {
                inputPwd += "0"
                inputPin.setText(inputPwd)
            }
        }

        /**
         * Shows the rating dialog at most once per day, and only until the user opts out.
         */
        fun showAppMarketDialog(cxt: Context) {
            // Stored in seconds; it defaults to 0 when the dialog has never been shown.
            val dialogLastShowTime = PreferencesUtil.getLong("show_market_lasttime")
            // Both the stored time and the current time are passed to TimeUtils.checkSameDay in
            // seconds, so the units must match.
            if ((PreferencesUtil.getBoolean("show_market", true) && !TimeUtils.checkSameDay(dialogLastShowTime, System.currentTimeMillis() / 1000))) {
                PraiseDialog(cxt, object : PraiseDialog.PraiseBtnClickListener {
                    // A checked box saves false, so the dialog is not shown again.
                    override fun onCheckedClick(isChecked: Boolean) {
                                PreferencesUtil.saveValue("show_market", !isChecked)
                    }

                    // Giving a thumbs-up ends the prompts for good.
                    override fun onThumbUpClick() {
                        PreferencesUtil.saveValue("show_market", false)
                    }

                    // Complaining ends the prompts too, just as a thumbs-up does.
                    override fun onComplainClick() {
                        PreferencesUtil.saveValue("show_market", false)
                    }

                    // Closing changes no flag, so the dialog may come back once the same-day check
                    // fails.
                    override fun onCloseClick() {

                    }

                }).show()
                // Saved as soon as the dialog is shown, whatever the user then taps.
                PreferencesUtil.saveValue("show_market_lasttime", System.currentTimeMillis() / 1000)
            }
        }
    }
}
