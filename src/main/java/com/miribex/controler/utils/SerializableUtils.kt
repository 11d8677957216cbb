package com.miribex.controler.utils

import com.miribex.controler.App
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps serialized objects in files named after them under App.sDataPath.
 */
object SerializableUtils {

    /**
     * Null when the name is empty or no such file can be read.
     */
    fun readSerializableFile(name: String?): Any? {
        if (name.isNullOrEmpty()) return null
        val file = File(App.sDataPath + name)
        if (!file.exists()) return null
        return try {
            ObjectInputStream(FileInputStream(file)).use { it.readObject() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun inputSerializableFile(obj: Any, name: String?) {
        if (name.isNullOrEmpty()) return
        try {
            ObjectOutputStream(FileOutputStream(App.sDataPath + name)).use { it.writeObject(obj) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun delSerializableFile(name: String?) {
        if (name.isNullOrEmpty()) return
        File(App.sDataPath + name).delete()
    }
}
