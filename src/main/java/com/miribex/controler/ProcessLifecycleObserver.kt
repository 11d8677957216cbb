/*
 * Tracks the whole process as it moves between foreground and background. Each time the app
 * returns to the foreground, it checks whether the time spent in the background went past the
 * full-video hot interval. onStop records the time, the first onStart after launch is skipped, and
 * every later onStart runs check. check also reads nowShowActivityName, which App sets, and
 * compares its simple name with limitName.
 */
package com.miribex.controler

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dotools.switchmodel.SMHolder

class ProcessLifecycleObserver(val application: App) : DefaultLifecycleObserver {

    var nowShowActivityName: String? = null
    /**
     * Stays true until the first onStart, so the launch itself never runs check.
     */
    private var isOnCreate = true
    private var lastTime: Long = 0L
    var limitName: Array<String> = arrayOf("SplashActivity")
    private var limitTime: Int = 1

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
       
        Log.e("AppObserver", "onCreate")
    }


    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (isOnCreate) {
            isOnCreate = false
        } else {
            check()
            
        }
        Log.e("AppObserver", "onStart")
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        
        Log.e("AppObserver", "onResume")
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        
        Log.e("AppObserver", "onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
       
        Log.e("AppObserver", "onStop")
        lastTime = System.currentTimeMillis()
    }



    /**
     * Any exception, including ones thrown from SMHolder, is caught and only printed, so a return
     * to the foreground never crashes here.
     */
    private fun check() {
        try {
            
            if (!ADVConstant.getFullVideoOpen(application)) {
                return
            }

            limitTime =
                SMHolder.getInstance().getHot().getHotIntervalTime(application, ADVConstant.FULLVIDEO_MORE_ADV_TYPE)

            // seconds spent in the background
            val currentTime = System.currentTimeMillis() - lastTime
            // Milliseconds reduced to whole seconds, e.g. 125000 ms gives 125 s.
            val s = currentTime / 1000
            // Example: 125000 ms in the background with an interval of 60 gives s = 125, which is
            // above 60, so it continues. An interval of zero or less stops at the next line.
            if (s <= limitTime) return
            
            if (limitTime <= 0) return

                if (nowShowActivityName.isNullOrEmpty()) return

                // Keeps the part after the last dot, so ui.SplashActivity gives SplashActivity.
                // Splitting a non-empty string always yields at least one part, so substring is
                // always set.
                val split = nowShowActivityName!!.split(".")

                var substring: String? = null

                if (split.isNotEmpty()) {
                    substring = if (split.size > 1) {
                        split[split.size - 1]
                    } else {
                        split[0]
                    }
                }

                if (substring == null) {
                    
                } else {
                    for (name in limitName) {
                        if (substring == name) {
                            
                            break
                        }
                    }

                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
