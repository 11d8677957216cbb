/*
 * Sets up process-wide state when the process starts. It publishes itself and the files directory
 * path through the companion object, loads saved lock settings from PreferencesUtil, and
 * pre-initialises analytics and API_TX_Manager. Further SDKs start only when the stored agreement
 * flag is false. Last, it attaches a ProcessLifecycleObserver to the process lifecycle and passes
 * it the name of each activity as it is created or resumed, which the observer uses when the app
 * comes back to the foreground.
 */
package com.miribex.controler

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import api.API_TX_Manager
import com.dotools.dtcommon.utils.ChannelMgr
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.utils.PreferencesUtil
import com.miribex.controler.utils.Utils
import java.io.File

class App : Application() {

    /**
     * Built lazily on first use, and the first use is in initSplashProcessLife. limitName replaces
     * the observer's one-entry default with the splash, full-video and other ad activity names it
     * compares against.
     */
    private val lifecycleObserver: ProcessLifecycleObserver by lazy {
        ProcessLifecycleObserver(this).apply {
            limitName = arrayOf(
                "SplashActivity", "FullVideoActivity",
                "TTFsEpVkActivity", "TTFsVkActivity", "TTDelegateActivity", "TTLPActivity"
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Ends with a separator, so a file name can be appended directly.
        sDataPath = filesDir.path + File.separator
        initConfig()
        val channelStr = ChannelMgr.getUmengChannel(this)
        UMPostUtils.preInit(this, "YOUR_UMENG_APP_KEY", channelStr)
        val txApi = API_TX_Manager.getInstance()
        if (txApi != null)
            txApi.init(this, "YOUR_TX_APP_ID")
        // isFirstAgreement defaults to true, so on a first launch with no stored value the
        // third-party SDKs are not started here.
        if (!PreferencesUtil.getBoolean("isFirstAgreement", true)) {
            Utils.initThirdSdk(this)
        }
       // Adding the observer here, before any activity has started, makes its first onStart the
       // cold launch, and the observer skips that one.
       initSplashProcessLife()
    }


    /**
     * The comparison ignores case, so both "Huawei" and "HUAWEI" give true.
     */
    fun isHW(): Boolean {
        return Build.MANUFACTURER.equals("HUAWEI", true)
    }


    private fun initConfig() {
        sPin = PreferencesUtil.getString("pin")
        sImagePath = PreferencesUtil.getString("imagepath")
        sProfile = PreferencesUtil.getString("profile")
        sIsRebootLock = PreferencesUtil.getBoolean("isRebootLock", false)
        sIsPinBak = PreferencesUtil.getBoolean("isPinBak", false)
        sCurLocking = PreferencesUtil.getBoolean("isLocking", false)
    }


    private fun isMainProcess(application: Context): Boolean {
        return application.applicationContext.packageName == getCurrentProcessName(application)
    }

    private fun getCurrentProcessName(application: Context): String {
        var pid = android.os.Process.myPid()
        var processName = ""
        val manager =
            application.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Looks for this pid among the running processes; if none matches, the name stays empty
        // and isMainProcess gives false.
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
            }
        }
        return processName
    }

    private fun initSplashProcessLife(){
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registerActivityLifecycleCallbacks(object :
            ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
               
            }

            override fun onActivityDestroyed(activity: Activity) {
               
            }

            override fun onActivityStopped(activity: Activity) {
                
            }

            // Both created and resumed overwrite the name, so after going back to an earlier
            // activity the observer holds the one now in front. localClassName is relative to the
            // package, for example ui.SplashActivity.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.e("onActivityCreated", activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityPaused(activity: Activity) {
                
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
               
            }

            override fun onActivityResumed(activity: Activity) {
                Log.e("onActivityResumed", activity.localClassName)
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }
        })
    }

    companion object {
        var instance: Application? = null
        /**
         * Process-wide values that onCreate and initConfig fill in. sPinBak starts from a fixed
         * default and sWhiteApps starts empty, and this class never sets either of them.
         */
        var sCurLocking: Boolean = false
        var sIsPinBak: Boolean = false
        var sIsRebootLock: Boolean = false
        var sDataPath: String = ""
        var sPin: String = ""
        var sImagePath: String = ""
        var sWhiteApps: ArrayList<String> = ArrayList()
        var sProfile: String? = ""
        var sPinBak: String = "1234"
    }
}
