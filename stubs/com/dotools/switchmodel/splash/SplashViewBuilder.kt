/*
 * Stand-in for the maker's splash ad builder and its callback (com.dotools.switchmodel.splash). No
 * splash ad is shown, so the builder only takes the caller's settings.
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
    fun setViewGroup(viewGroup: ViewGroup) = this
    fun setTtNativePosID(id: String) = this
    fun setCountDownDuration(seconds: Int) = this
    fun setIsShowVip(show: Boolean) = this
    fun setCallBack(callBack: SMSplashCallBack) = this
}
