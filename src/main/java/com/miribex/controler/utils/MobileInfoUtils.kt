/*
 * Picks a settings screen by Build.MANUFACTURER: a known maker's activity when that activity is
 * installed, otherwise the generic app-details page for this package. isMIUI checks for Xiaomi by
 * the same field.
 */
package com.miribex.controler.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object MobileInfoUtils {

    fun isMIUI(): Boolean = Build.MANUFACTURER.equals("Xiaomi", true)

    /**
     * Opens the maker's auto-start settings where it is known, else this app's details screen.
     */
    fun jumpStartInterface(context: Context) {
        // Lowercased so "Xiaomi" and "XIAOMI" both take the xiaomi branch; any other maker gives
        // null.
        val component = when (Build.MANUFACTURER.lowercase()) {
            "xiaomi" -> ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            "huawei" -> ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            "vivo" -> ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            "oppo" -> ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            else -> null
        }
        val intent = Intent()
        // The throwaway Intent checks that the component resolves before it is used; starting a
        // named activity that isn't installed would throw.
        if (component != null && Intent().setComponent(component).resolveActivity(context.packageManager) != null) {
            intent.component = component
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.parse("package:" + context.packageName)
        }
        // Needed when context isn't an activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
