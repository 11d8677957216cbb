/*
 * Collects free-text feedback, opens the keyboard on the text box automatically, and on submit
 * sends the text with the device maker and model as an analytics event. Empty or whitespace-only
 * input is refused with a toast and the screen stays open; otherwise a success toast is shown and
 * the activity finishes.
 */
package com.miribex.controler.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.R

import java.util.HashMap

class FeedbackActivity : BaseActivity() {
    private var toolbarf: Toolbar? = null
    private var editFeedback: EditText? = null
    private var gridTxt: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
    }

    private fun initView() {
        toolbarf = findViewById(R.id.toolbarf)
        editFeedback = findViewById(R.id.edit_feedback)
        gridTxt = findViewById(R.id.grid_txt)
        toolbarf?.setTitle(R.string.feedback)
        toolbarf?.setNavigationIcon(R.drawable.ic_backarrow)
        toolbarf?.setNavigationOnClickListener { finish() }
        //先清除掉FLAG_ALT_FOCUSABLE_IM这个FLAG
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        //获取焦点
        editFeedback?.setFocusable(true)
        editFeedback?.setFocusableInTouchMode(true)
        editFeedback?.requestFocus()
        // Asks for the keyboard half a second later, on the field focused just above.
        Handler().postDelayed(Runnable {
            val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.showSoftInput(editFeedback, 0)
        },500)

        gridTxt?.setOnClickListener {
            var txt = editFeedback?.text.toString()
            // Trimming only decides emptiness; the untrimmed text is what gets posted.
            if (!TextUtils.isEmpty(txt.trim())) {
                postFeedback(txt)
                // The success toast is shown right after the event is handed off; no result from
                // the analytics call is awaited.
                Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show()
                finish()
            } else {
                Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun postFeedback(adv: String) {
        var hashMap = HashMap<String, String>()
        // Example: maker X, model Y and text "hi" give "X-Y:hi".
        hashMap["feedback"] = getPhoneInfo() + ":" + adv
        UMPostUtils.onEventMap(this, "feedback", hashMap)
    }

    fun getPhoneInfo(): String {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL
    }
}
