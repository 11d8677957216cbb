/*
 * Stand-in for the maker's splash ad builder and its callback (com.dotools.switchmodel.splash);
 * it only keeps what the caller sets, as no splash ad is shown.
 */
package com.dotools.switchmodel.splash

import android.app.Activity
import android.view.ViewGroup

interface SMSplashCallBack {
    fun onVipClick()
    fun onShow()
    fun onSuccess()
    fun onFailed()
    fun onClick()
}

class SplashViewBuilder(val activity: Activity) {
    private var viewGroup: ViewGroup? = null
    private var ttNativePosID: String = ""
    private var countDownDuration: Int = 0
    private var isShowVip: Boolean = false
    private var callBack: SMSplashCallBack? = null

    fun setViewGroup(viewGroup: ViewGroup) = apply { this.viewGroup = viewGroup }
    fun setTtNativePosID(id: String) = apply { ttNativePosID = id }
    fun setCountDownDuration(seconds: Int) = apply { countDownDuration = seconds }
    fun setIsShowVip(show: Boolean) = apply { isShowVip = show }
    fun setCallBack(callBack: SMSplashCallBack) = apply { this.callBack = callBack }
}
