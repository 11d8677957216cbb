/*
 * Stand-ins for the maker's device helpers (com.dotools.utils): network state and this app's
 * version code.
 */
package com.dotools.utils

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtils {
    /** An active, connected network. */
    fun isNetworkAvaialble(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}

object PackageUtils {
    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
