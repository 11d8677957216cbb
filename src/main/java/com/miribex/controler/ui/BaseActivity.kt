package com.miribex.controler.ui

import androidx.appcompat.app.AppCompatActivity
import com.dotools.umlibrary.UMPostUtils

/**
 * Base of the app's screens: reports resume and pause to the analytics SDK.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }
}
