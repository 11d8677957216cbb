/*
 * Stand-ins for the maker's common helpers (com.dotools.dtcommon.utils): the channel from the
 * manifest, same-day checks and the feedback e-mail.
 */
package com.dotools.dtcommon.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import java.util.Calendar

object ChannelMgr {
    /** The manifest's meta-data UMENG_CHANNEL, or "official" where there is none. */
    fun getUmengChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get("UMENG_CHANNEL")?.toString() ?: "official"
    }
}

object TimeUtils {
    /** Whether two times in epoch seconds fall on the same local calendar day. */
    fun checkSameDay(first: Long, second: Long): Boolean {
        val a = Calendar.getInstance().apply { timeInMillis = first * 1000 }
        val b = Calendar.getInstance().apply { timeInMillis = second * 1000 }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}

object Utils {
    /** Opens a mail app on mailto:address with the subject; with no mail app, a toast. */
    fun sendEmail(context: Context, address: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "未找到邮件应用", Toast.LENGTH_SHORT).show()
        }
    }
}
