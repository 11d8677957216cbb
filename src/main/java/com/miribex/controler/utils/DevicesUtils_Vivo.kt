package com.miribex.controler.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Vivo keeps its own floating-window switch beside Android's overlay permission.
 */
object DevicesUtils_Vivo {

    fun isVivoDevice(): Boolean = Build.MANUFACTURER.equals("vivo", true)

    /**
     * The maker's floating-window switch for this app: 0 when on, 1 when off or unknown.
     */
    fun getFloatPermissionStatus(context: Context): Int {
        try {
            context.contentResolver.query(
                Uri.parse("content://com.vivo.permissionmanager.provider.permission/float_window_apps"),
                null, "pkgname = ?", arrayOf(context.packageName), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("currentlmode"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 1
    }

    /**
     * The maker's permission screen for this app, or Android's overlay screen where it is missing.
     */
    fun openVIVOSettingIntent(context: Context): Intent {
        val intent = Intent("permission.intent.action.softPermissionDetail")
        intent.putExtra("packagename", context.packageName)
        if (intent.resolveActivity(context.packageManager) != null) return intent
        return Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
    }
}
