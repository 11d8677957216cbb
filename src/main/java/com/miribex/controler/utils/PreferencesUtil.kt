/*
 * Wraps one private SharedPreferences file with typed getters and setters. The value's runtime
 * type chooses which SharedPreferences method is used, and any unsupported type throws
 * IllegalArgumentException. Every write uses apply().
 */
package com.miribex.controler.utils

import android.content.Context
import android.content.SharedPreferences
import com.miribex.controler.App

object PreferencesUtil {

    /**
     * The lazy block first runs on first use, after object init has set name, so the later
     * declaration of name is fine; App.instance must be non-null by then.
     */
    private val prefs: SharedPreferences by lazy { App.instance!!.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE) }

    private val name = "config"

    /**
     * The type of the default chooses the getter; for example, getLong("k") passes 0L, goes to the
     * Long branch and returns 0 when the key is missing.
     */
    fun getValue(key: String, default: Any): Any? {
        return when (default) {
            is Int -> prefs.getInt(key, default)
            is String -> prefs.getString(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }
    }

    /**
     * Each typed helper casts the result of getValue back to the type of its default.
     */
    fun getString(key: String, default: String = ""): String = getValue(key, default) as String
    fun getLong(key: String, default: Long = 0L): Long = getValue(key, default) as Long
    fun getInt(key: String, default: Int = 0): Int = getValue(key, default) as Int
    fun getFloat(key: String, default: Float = 0f): Float = getValue(key, default) as Float
    fun getBoolean(key: String, default: Boolean = false): Boolean = getValue(key, default) as Boolean

    /**
     * The runtime type of value chooses the put method; for example, 5 is stored as an Int and 5L
     * as a Long, and they must be read back with the matching getter.
     */
    fun saveValue(key: String, value: Any) {
        with(prefs.edit()) {
            when (value) {
                is Long -> {
                    putLong(key, value)
                }
                is Int -> {
                    putInt(key, value)
                }
                is String -> {
                    putString(key, value)
                }
                is Float -> {
                    putFloat(key, value)
                }
                is Boolean -> {
                    putBoolean(key, value)
                }
                else -> throw IllegalArgumentException("SharedPreferences 类型错误")
            }
            // apply() updates memory at once and writes to disk in the background, so a read just
            // after this sees the new value.
            apply()
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }


}
