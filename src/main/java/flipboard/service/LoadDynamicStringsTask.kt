/*
 * Loads the localized dynamic strings map into the manager, preferring a per-locale binary cache
 * file and falling back to the bundled all-languages data. When the bundle is used, one language's
 * map is picked and written back to the cache file on a separate thread, so a later run without
 * reloadAllLanguages can read it directly. Any exception that escapes the steps is logged and
 * leaves the manager's strings as they were.
 */
package flipboard.service

import android.util.Log
import androidx.collection.ArrayMap
import serialization.BinaryDecoder
import app.ads2.logException
import flipboard.util.FlipLog
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import app.di.LocaleManager
import app.util.getMap

internal class LoadDynamicStringsTask(
    private val manager: FlipboardManager,
    private val storageKey: String,
    private val reloadAllLanguages: Boolean,
    private val bundledStrings: ByteArray
) : () -> Unit {

    override fun invoke() {
        try {
            val startTime = System.currentTimeMillis()
            val localeString = LocaleManager.effectiveLocale
            val language = Locale.getDefault().language
            // The !! throws when storageKey has no storage location, and the outer catch then logs
            // it; the path is the directory's absolute path with the effective locale string
            // appended.
            val path = manager.storageLocations[storageKey]!!.directory.absolutePath + localeString
            val cacheFile = File(path)
            // anonymous subclass keeps the generic map type for decoding
            val type = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}
            var strings: Map<String, Any?>?
            if (!reloadAllLanguages && cacheFile.exists()) {
                val log = manager.log
                if (log.isEnabled) {
                    Log.i(
                        if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "Only loading the relevant language"
                    )
                }
                val stream = FileInputStream(cacheFile)
                strings = try {
                    BinaryDecoder.readStream(stream, type)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    logException(e)
                    cacheFile.delete()
                    null
                }
            } else {
                strings = null
            }
            if (strings == null) {
                val log = manager.log
                if (log.isEnabled) {
                    Log.i(
                        if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "Have to load all languages this time"
                    )
                }
                // The top-level keys of the bundle are locale or language codes, each mapping to
                // that language's strings.
                val allStrings = BinaryDecoder.readBytes(bundledStrings, type)
                if (allStrings != null) {
                    // The lookup order is the full effective locale, then the default language,
                    // then en, else an empty map; for example, an effective locale pt_BR that is
                    // absent while pt is present picks pt.
                    strings = if (allStrings.containsKey(localeString)) {
                        getMap(allStrings, localeString)
                    } else if (allStrings.containsKey(language)) {
                        getMap(allStrings, language)
                    } else if (allStrings.containsKey("en")) {
                        getMap(allStrings, "en")
                    } else {
                        if (FlipLog.MAIN.isEnabled) {
                            Log.w(FlipLog.tag, "unable to find dynamic strings for $language: keys=${allStrings.keys}")
                        }
                        ArrayMap<String, Any>()
                    }
                    // Copied into a val so the writer thread captures a fixed reference.
                    val loadedStrings = strings
                    // The write runs off this thread, so dynamicStrings can be set before the
                    // cache file exists.
                    object : Thread("write-localized-dynamicstrings") {
                        override fun run() {
                            BinaryDecoder.writeFile(loadedStrings, cacheFile)
                        }
                    }.start()
                }
            }
            // This is null when the bundle decode returned null, so dynamicStrings is cleared in
            // that case.
            @Suppress("UNCHECKED_CAST")
            manager.dynamicStrings = strings as Map<String, Any>?
            val log = manager.log
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "Loading strings took " + (System.currentTimeMillis() - startTime) + " ms"
                )
            }
        } catch (e: Exception) {
            val log = manager.log
            if (log.isEnabled) {
                Log.w(
                    if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "failed to parse dynamicStrings.json",
                    e
                )
            }
            logException(e)
        }
    }
}
