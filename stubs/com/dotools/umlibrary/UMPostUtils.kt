/*
 * Stand-in for the maker's analytics SDK (com.dotools.umlibrary). Analytics is not rebuilt here:
 * every call is only written to the log under the tag "UMPostUtils".
 */
package com.dotools.umlibrary

import android.content.Context
import android.util.Log

object UMPostUtils {
    private const val TAG = "UMPostUtils"

    fun preInit(context: Context, appKey: String, channel: String) {
        Log.i(TAG, "preInit channel=$channel")
    }

    fun init(context: Context) {
        Log.i(TAG, "init")
    }

    fun submitPolicyGrant(context: Context, granted: Boolean) {
        Log.i(TAG, "submitPolicyGrant $granted")
    }

    fun onEvent(context: Context, eventId: String) {
        Log.i(TAG, "onEvent $eventId")
    }

    fun onEventMap(context: Context, eventId: String, map: Map<String, String>) {
        Log.i(TAG, "onEventMap $eventId $map")
    }

    fun onActivityResume(context: Context) {
        Log.i(TAG, "onActivityResume ${context.javaClass.simpleName}")
    }

    fun onActivityPause(context: Context) {
        Log.i(TAG, "onActivityPause ${context.javaClass.simpleName}")
    }
}
