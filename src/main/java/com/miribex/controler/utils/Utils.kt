package com.miribex.controler.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.App

class Utils {
    companion object {

        /**
         * Starts the SDKs that wait for the user's agreement; callers run it only after it.
         */
        @JvmStatic
        fun initThirdSdk(context: Context) {
            UMPostUtils.init(context.applicationContext)
        }

        fun showToast(cxt: Context, resId: Int) {
            Toast.makeText(cxt, resId, Toast.LENGTH_SHORT).show()
        }

        fun showToast(cxt: Context, title: String) {
            Toast.makeText(cxt, title, Toast.LENGTH_SHORT).show()
        }

        fun checkAppInstalled(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Keeps the lock state in App.sCurLocking and in the "isLocking" preference that
         * App.initConfig reads back.
         */
        fun saveLocalLockingState(locking: Boolean) {
            App.sCurLocking = locking
            PreferencesUtil.saveValue("isLocking", locking)
        }

        /**
         * Pulls the notification shade back up; a device that refuses is left as it is.
         */
        fun collapseStatusBar(context: Context) {
            try {
                val statusBar = context.getSystemService("statusbar")
                statusBar.javaClass.getMethod("collapsePanels").invoke(statusBar)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Opens this app's store page; with no store, a toast.
         */
        fun appMarket(context: Context) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            } catch (e: Exception) {
                Toast.makeText(context, "未找到应用商店", Toast.LENGTH_SHORT).show()
            }
        }

        fun getVersionName(context: Context): String {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }
    }
}
