/*
 * Stand-in for the maker's rating dialog (com.dotools.dtcommon.privacy): a don't-ask-again box and
 * thumb-up, complain and close buttons, each calling its listener method; the buttons close it.
 */
package com.dotools.dtcommon.privacy

import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox

class PraiseDialog(private val context: Context, private val listener: PraiseBtnClickListener) {

    interface PraiseBtnClickListener {
        fun onCheckedClick(isChecked: Boolean)
        fun onThumbUpClick()
        fun onComplainClick()
        fun onCloseClick()
    }

    fun show() {
        val checkBox = CheckBox(context)
        checkBox.text = "不再提示"
        checkBox.setOnCheckedChangeListener { _, isChecked -> listener.onCheckedClick(isChecked) }
        AlertDialog.Builder(context)
            .setTitle("喜欢这个应用吗？")
            .setMessage("给我们一个好评吧")
            .setView(checkBox)
            .setPositiveButton("好评") { _, _ -> listener.onThumbUpClick() }
            .setNegativeButton("吐槽") { _, _ -> listener.onComplainClick() }
            .setNeutralButton("关闭") { _, _ -> listener.onCloseClick() }
            .show()
    }
}
