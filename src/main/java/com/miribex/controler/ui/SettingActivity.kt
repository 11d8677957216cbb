/*
 * Shows a settings screen that ties two checkboxes to flags held on App and stored through
 * PreferencesUtil, opens a PIN-change dialog, and shows the app version. The views are looked up
 * lazily, and onCreate sets the layout before anything touches them. Each checkbox gets its
 * starting state from its App flag before its listener is attached.
 */
package com.miribex.controler.ui

import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.App
import com.miribex.controler.R
import com.miribex.controler.utils.DialogUtils
import com.miribex.controler.utils.MobileInfoUtils
import com.miribex.controler.utils.PreferencesUtil
import com.miribex.controler.utils.Utils

class SettingActivity : BaseActivity() {

    /**
     * findViewById runs on first access to the property, so reading any of these before
     * setContentView in onCreate would find no view.
     */
    private val backLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.backLayout) }
    private val back_img: ImageView by lazy { findViewById<ImageView>(R.id.back_img) }
    private val locktitle: TextView by lazy { findViewById<TextView>(R.id.locktitle) }
    private val reboot_chk: CheckBox by lazy { findViewById<CheckBox>(R.id.reboot_chk) }

    private val modify_pwd_title: TextView by lazy { findViewById<TextView>(R.id.modify_pwd_title) }
    private val modify_pwd_layout: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.modify_pwd_layout) }

    private val backup_pwd_title: TextView by lazy { findViewById<TextView>(R.id.backup_pwd_title) }
    private val backup_pwd_chk: CheckBox by lazy { findViewById<CheckBox>(R.id.backup_pwd_chk) }

    private val appNameTxt: TextView by lazy { findViewById<TextView>(R.id.appNameTxt) }
    private val versionTxt: TextView by lazy { findViewById<TextView>(R.id.versionTxt) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.setting_layout)

        initView()

        // Setting the state before the listener is attached keeps this restore from firing the
        // listener or writing preferences.
        reboot_chk.isChecked = App.sIsRebootLock
        // Checking asks first; unchecking turns App.sIsRebootLock and the stored value off at once.
        reboot_chk.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                MaterialDialog.Builder(this@SettingActivity)
                    .title(R.string.dialog_title_usage_access)
                    .content(R.string.dialog_msg_warning_enable_reboot_access)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.button_cancel)
                    .onPositive { dialog, action ->
                        App.sIsRebootLock = true
                        PreferencesUtil.saveValue(
                            "isRebootLock",
                            App.sIsRebootLock
                        )
                        UMPostUtils.onEvent(
                            this@SettingActivity,
                            "click_reboot_sysactivity"
                        ) //发送友盟事件
                        MobileInfoUtils.jumpStartInterface(
                            this@SettingActivity
                        )
                    }
                    .onNegative { dialog, which -> reboot_chk.isChecked = false }
                    .show()

            } else {
                App.sIsRebootLock = false
                PreferencesUtil.saveValue("isRebootLock", App.sIsRebootLock)
            }
        }

        backup_pwd_chk.isChecked = App.sIsPinBak
        // Unlike the reboot option, this takes effect at once with no prompt, and each toggle
        // writes "isPinBak".
        backup_pwd_chk.setOnCheckedChangeListener { buttonView, isChecked ->
            App.sIsPinBak = isChecked
            PreferencesUtil.saveValue("isPinBak", App.sIsPinBak)
        }

        modify_pwd_layout.setOnClickListener {
            DialogUtils.showModifyPinDialog(this@SettingActivity)
        }

        // A version name of "1.2" is shown as "v 1.2".
        versionTxt.text = "v " + Utils.getVersionName(this@SettingActivity)


    }

    private fun initView() {
        back_img.setOnClickListener { finish() }
    }

}
