/*
 * Stand-in for the maker's ad switch SDK (com.dotools.switchmodel), which no registry serves.
 * Ads are not rebuilt here: every slot is switched off, no order of ad sources is given, and the
 * splash shows no ad.
 */
package com.dotools.switchmodel

import android.content.Context
import com.dotools.switchmodel.splash.SplashViewBuilder

enum class SMADVTypeEnum

class SMHolder private constructor() {

    fun isOpen(context: Context, type: String): Boolean = false

    fun getADVModeOrder(context: Context, type: String): Array<SMADVTypeEnum> = arrayOf()

    fun getHot(): Hot = Hot()

    fun getSplash(): Splash = Splash()

    class Hot {
        /** Seconds in the background before a hot-start ad; 0 turns it off. */
        fun getHotIntervalTime(context: Context, type: String): Int = 0
    }

    class Splash {
        /** Shows no ad and calls nothing back: the splash screen's own timer moves on. */
        fun createSplashView(builder: SplashViewBuilder) {}
    }

    companion object {
        private val instance = SMHolder()

        fun getInstance(): SMHolder = instance
    }
}
