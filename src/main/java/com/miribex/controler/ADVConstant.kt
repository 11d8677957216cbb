/*
 * Gathers the ad-slot keys and ID constants and gives one helper per slot type. Each helper asks
 * the SMHolder singleton whether that slot is switched on, and the splash slot also reports in
 * which order SMADVTypeEnum sources are tried. Every helper passes its Context on together with
 * the matching key string, so changing a key constant changes what each of its callers reads.
 */
package com.miribex.controler

import android.content.Context
import com.dotools.switchmodel.SMADVTypeEnum
import com.dotools.switchmodel.SMHolder

object ADVConstant {

    const val JRTT_SPLASH_ID = ""

    const val JRTT_MAIN_FULLVIDEO_INFO_ID = ""

    const val JRTT_FULLVIDEO_INFO_ID = ""

    const val JRTT_FIRST_FULLVIDEO_INFO_ID = ""

    const val JRTT_FULLVIDEO_INFO_ID_HW = ""

    const val JRTT_BANNER_INFO_ID = ""

    const val GDT_SPLASH_ID = ""

    const val SPLASH_ADV_TYPE = "splash"

    fun getSpOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, SPLASH_ADV_TYPE)
    }

    /**
     * The order array comes straight from SMHolder on each call and is not cached here.
     */
    fun getSpOrder(context:Context):Array<SMADVTypeEnum>{
        return SMHolder.getInstance().getADVModeOrder(context, SPLASH_ADV_TYPE)
    }

    const val MAIN_INTERACTION_MORE_ADV_TYPE = "interaction"

    fun getMainInteractionOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, MAIN_INTERACTION_MORE_ADV_TYPE)
    }

    /**
     * Also the key of the hot interval that ProcessLifecycleObserver reads.
     */
    const val FULLVIDEO_MORE_ADV_TYPE = "full_video"

    /**
     * ProcessLifecycleObserver.check returns at once when this gives false, so turning the slot
     * off also stops the foreground-return check.
     */
    fun getFullVideoOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, FULLVIDEO_MORE_ADV_TYPE)
    }

    const val APP_WALL_ADV_TYPE = "app_wall"

    fun getAppWallOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, APP_WALL_ADV_TYPE)
    }

    const val AD_FEED_GROMORE_ADV_TYPE = "ad_feed"

    fun getFeedOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, AD_FEED_GROMORE_ADV_TYPE)
    }

    const val AD_BANNER_GROMORE_ADV_TYPE = "banner"

    fun getBannerOpen(context:Context):Boolean{
        return SMHolder.getInstance().isOpen(context, AD_BANNER_GROMORE_ADV_TYPE)
    }
}
