/*
 * Toggles full-screen mode on an Activity Window through its WindowManager layout flags.
 */
package com.miribex.controler.utils

import android.view.Window
import android.view.WindowManager

class ScreenUtils {

    companion object {

        /***
         * 设置全屏
         */
        fun setFullScreen(window: Window) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }


        /**
         * 退出全屏
         */
        fun quitFullScreen(window: Window) {
            val params = window.attributes
            // Clears only the FLAG_FULLSCREEN bit with a mask, so the other flags stay as they
            // were.
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = params
            // FLAG_LAYOUT_NO_LIMITS is cleared as well.
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }
}
