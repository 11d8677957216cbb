/*
 * Stand-ins for the maker's agreement, privacy policy and ICP record screens
 * (com.dotools.dtcommon.privacy): a title, a way back and the text.
 */
package com.dotools.dtcommon.privacy

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

abstract class TextScreenActivity(private val screenTitle: String, private val text: String) : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val back = Button(this)
        back.text = "返回"
        back.setOnClickListener { finish() }
        val title = TextView(this)
        title.text = screenTitle
        title.textSize = 20f
        val body = TextView(this)
        body.text = text
        val scroll = ScrollView(this)
        scroll.addView(body)
        layout.addView(back)
        layout.addView(title)
        layout.addView(scroll)
        setContentView(layout)
    }
}

class AgreementActivity : TextScreenActivity("用户协议", "使用本应用即表示您同意本用户协议。本应用帮助家长限定孩子可以使用的应用，所有配置只保存在本机。")

class PrivacyPolicyActivity : TextScreenActivity("隐私政策", "本应用读取已安装应用列表和应用使用情况，仅用于在本机锁定孩子可用的应用，不上传任何个人信息。")

class ICPActivity : TextScreenActivity("ICP备案", "ICP备案信息可在工业和信息化部政务服务平台查询。")
