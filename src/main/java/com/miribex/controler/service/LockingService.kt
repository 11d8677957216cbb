/*
 * Watches which app is in the foreground and covers the screen with a lock overlay when that app
 * is not this one, not the system package "android", and not listed in App.sWhiteApps.
 * onStartCommand starts a thread that schedules a Timer, and each Timer tick runs monitorLock on
 * the Timer's thread. monitorLock posts STARTLOCKVIEW to mHandler, so the overlay is added on the
 * handler's thread. Three seconds after the overlay appears, STARTLOCKACTIVITY brings this app
 * forward and removes the overlay. mIsShowFloatView is shared by these steps so that only one
 * overlay is added at a time.
 */
package com.miribex.controler.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import androidx.core.app.NotificationCompat

import com.orhanobut.logger.Logger
import com.miribex.controler.App
import com.miribex.controler.R
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PackageUtils

import java.util.Timer
import java.util.TimerTask

class LockingService : IntentService("locking") {
    private val TAG = "LockingService"

    var mLockThread: Thread? = null

    var mWindowManager: WindowManager? = null
    var mFloatView: View? = null

    /**
     * Set when STARTLOCKVIEW is handled, and cleared by STARTLOCKACTIVITY or when the overlay
     * cannot be shown.
     */
    var mIsShowFloatView: Boolean = false

    var timer = Timer()
    var mPackageUtils: PackageUtils = PackageUtils(this)

    var STARTLOCKVIEW = 1
    var STARTLOCKACTIVITY = 2

    /**
     * Takes overlay changes off the Timer thread that detects them and runs them on the thread
     * this handler was created on.
     */
    private val mHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            msg.let {
                when(it.what) {
                    STARTLOCKVIEW -> {
                        // A Timer tick every 300 ms can queue many STARTLOCKVIEW messages while a
                        // locked app stays in front, and this flag lets only the first one add a
                        // view.
                        if(!mIsShowFloatView) {
                            mIsShowFloatView = true
                            showFloatingWindow()
                        }
                    }
                    STARTLOCKACTIVITY -> {
                        // Bring this app to the front, then remove the overlay
                        mIsShowFloatView = false
                        // Skipped if no view was ever inflated, so removeViewImmediate only runs
                        // after showFloatingWindow has set both mFloatView and mWindowManager.
                        mFloatView?.let {
                            mPackageUtils.RunApp(applicationContext, packageName, true)
                            mWindowManager!!.removeViewImmediate(mFloatView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty because the work is started from onStartCommand, not from the intent queue.
     */
    override fun onHandleIntent(intent: Intent?) {
    }

    /**
     * Each start command spawns a thread that schedules the timer task. START_STICKY asks the
     * system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mLockThread = Thread {
            startLock()
        }
        mLockThread!!.start()
        return Service.START_STICKY
    }

    private fun showFloatingWindow() {
        // Below API 23, or without the overlay permission, nothing is shown and the flag is
        // cleared, so a later check tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                mFloatView = LayoutInflater.from(this).inflate(R.layout.view_lock_screen, null)
                mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // The default LayoutParams give a MATCH_PARENT width and height, so the overlay
                // fills the screen.
                var params = WindowManager.LayoutParams()

                // TYPE_APPLICATION_OVERLAY is used from Android O onward, and earlier releases use
                // TYPE_PHONE.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE
                }
                mWindowManager!!.addView(mFloatView, params)
                // After 3000 ms the handler hands control back to this app and takes the overlay
                // down.
                mHandler.sendEmptyMessageDelayed(STARTLOCKACTIVITY, 3000)
                return
            }
        }
        mIsShowFloatView = false
    }

    override fun onCreate() {
        super.onCreate()
    }

    private fun startLock() {
        // The first check runs after 500 ms, and further checks run every 300 ms on the Timer's
        // background thread.
        timer.schedule(object: TimerTask() {
            override fun run() {
                monitorLock()
            }
        },500, 300)
    }

    // Shows the lock overlay when the foreground app is not in the whitelist
    fun monitorLock() {
        val foregroundApp = PackageUtils.getForegroundApp(applicationContext)

        // This app and the system package are never locked.
        if (foregroundApp == packageName ||
                foregroundApp == "android") {
            return
        }

        Logger.e(foregroundApp + " --- " + App.sWhiteApps + " --- " + packageName)

        // Nothing is locked when the whitelist is null or the package name is empty. For example,
        // foreground "x" with whitelist [a, b] leaves i at 0 and posts STARTLOCKVIEW, while
        // whitelist [x] makes i equal 1 and does nothing.
        if (App.sWhiteApps != null && !TextUtils.isEmpty(foregroundApp)) {
            var i = 0
            for (pkg in App.sWhiteApps) {
                if (pkg == foregroundApp) {
                    i++
                }
            }

            if (i == 0) {
                mHandler.sendEmptyMessage(STARTLOCKVIEW)
            }
        }
    }

    fun getNotifiction(context: Context): Notification {
        // Tapping the notification opens MainActivity. FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with request code 0. On O and later, the high-importance "static" channel
        // is created first because builders there need a channel id.
        val pendingIntent = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("static",
                    "Primary Channel",
                    NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(false)
            channel.enableLights(true)
            manager.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(context, "static")
        } else {
            builder = NotificationCompat.Builder(context)
        }
        builder.setDefaults(Notification.DEFAULT_SOUND)
        val notification = builder.setTicker("您有新的消息")
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lock_screen_returning)) //设置内容
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        return notification
    }

    /**
     * Cancelling stops further monitorLock runs, and a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    fun stopLockService() {
        Logger.e("stopLockService")
        if (mLockThread != null) {
            mLockThread!!.interrupt()
            mLockThread = null
        }

        if(timer != null) {
            timer.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLockService()
        // Passing false keeps any foreground notification on screen.
        stopForeground(false)
    }
}
