/*
 * Stand-in for the maker's consent dialog (com.dotools.dtcommon.privacy): shows the text with agree
 * and disagree buttons; it can't be dismissed by back or an outside touch, and each button closes it
 * and calls its listener method.
 */
package com.dotools.dtcommon.privacy

import android.app.Activity
import android.app.AlertDialog

class AgreementDialog(private val activity: Activity, private val text: String) {

    interface OnBtnClickListener {
        fun onOkClick()
        fun onUnOKClick()
    }

    private var listener: OnBtnClickListener? = null

    fun setOkClick(listener: OnBtnClickListener) {
        this.listener = listener
    }

    fun show() {
        AlertDialog.Builder(activity)
            .setTitle("用户协议和隐私政策")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> listener?.onOkClick() }
            .setNegativeButton("不同意") { _, _ -> listener?.onUnOKClick() }
            .show()
    }
}
