/*
 * Each key is stored under the hex SHA-1 of its UTF-8 bytes, so any string becomes a fixed-length
 * file name. put writes to a .tmp sibling and then renames it, so a failed write leaves the
 * previous value in place. The put, get, remove and clear methods lock on the instance. All get
 * overloads go through the Type version.
 */
package wn

import com.google.gson.reflect.TypeToken
import json.JsonSerializer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.security.MessageDigest

/**
 * A key-value store on disk: each value lives in its own file in [dir], written by [serializer].
 * A value that can no longer be read counts as absent.
 */
class DiskCache(private val dir: File, private val serializer: JsonSerializer) {

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two hex digits, giving a 40-character file name.
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    @Synchronized
    fun put(key: String, value: Any?) {
        if (value == null) {
            // Storing null deletes the entry instead of writing it.
            remove(key)
            return
        }
        dir.mkdirs()
        val file = fileFor(key)
        val temp = File(dir, file.name + ".tmp")
        try {
            FileOutputStream(temp).use { serializer.write(value, it) }
            if (!temp.renameTo(file)) {
                // If the rename over an existing file fails, the old file is deleted and the
                // rename is tried again.
                file.delete()
                temp.renameTo(file)
            }
        } catch (e: IOException) {
            temp.delete()
        }
    }

    @Synchronized
    fun <T> get(key: String, type: Type): T? {
        val file = fileFor(key)
        if (!file.exists()) return null
        return try {
            FileInputStream(file).use { serializer.read<T>(it, type) }
        } catch (e: IOException) {
            null
        }
    }

    fun <T> get(key: String, type: Class<T>): T? = get<T>(key, type as Type)

    fun <T> get(key: String, type: TypeToken<T>): T? = get<T>(key, type.type)

    /**
     * This only checks that the file exists, so it can return true for a value that get then reads
     * as null.
     */
    fun contains(key: String): Boolean = fileFor(key).exists()

    @Synchronized
    fun remove(key: String) {
        fileFor(key).delete()
    }

    @Synchronized
    fun clear() {
        // This deletes every file listed in dir, including any leftover .tmp files.
        dir.listFiles()?.forEach { it.delete() }
    }
}
