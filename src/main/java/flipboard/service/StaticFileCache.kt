/*
 * Keeps a disk copy of a named server file fresh and hands its bytes to callers as FileEvent
 * streams. load first rebuilds the cache file name from language, locale and app version. It then
 * either emits the cached or bundled bytes at once, or calls fetch, which downloads with the
 * stored ETag and Last-Modified values. A 200 writes the file and records those headers and the
 * cache key in shared preferences, a 304 only touches the file's timestamp, and any failure falls
 * back to the local copy or to a RefetchFileEvent.
 */
package flipboard.service

import android.content.SharedPreferences
import app.di.LocaleManager
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import okio.sink
import app.support.toMillis
import app.util3.sha1
import app.util.subscribeOnIoThread

internal class StaticFileCache(private val staticFileInfo: StaticFileInfo) {

    /**
     * Both are set by setupCacheFile, which init calls, so they are ready before any other method
     * runs; load reassigns them on every call.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    private val sharedPrefs: SharedPreferences
        get() = settingsPrefs

    /**
     * The filename suffix gives each StaticFileInfo its own ETag, Last-Modified and cache key
     * entries within the same preferences.
     */
    private val etagKey = "ETag-${staticFileInfo.filename}"
    private val lastModifiedKey = "LastModified-${staticFileInfo.filename}"
    private val cacheKeyPref = "CacheKey-${staticFileInfo.filename}"

    companion object {
        val logger = FlipLog.getLog("static", false)

        /**
         * Holds one instance per enum value, and getOrCreate returns that same object on later
         * calls.
         */
        private val instances = mutableMapOf<StaticFileInfo, StaticFileCache>()

        fun getOrCreate(staticFileInfo: StaticFileInfo) =
                instances.getOrPut(staticFileInfo) { StaticFileCache(staticFileInfo) }
    }

    init {
        setupCacheFile()
    }

    /**
     * Emits one event: either the mapped response or, after any error in the chain, the value from
     * onErrorReturn.
     */
    private fun fetch(): Observable<FileEvent> {
        // These values come from the last 200 response and are passed to the download call; they
        // are null when none were stored or setupCacheFile cleared them.
        val eTag = sharedPrefs.getString(etagKey, null)
        val lastModified = sharedPrefs.getString(lastModifiedKey, null)
        return FlipboardManager.instance.accountService.apiService.downloadStaticFileWithHeaders(
                staticFileInfo.filename,
                eTag,
                lastModified,
                getLanguage(),
                getLocaleCode(),
                staticFileInfo.extraParams)
                .subscribeOnIoThread()
                .map<FileEvent> { response ->
                    // A captive portal can answer with its own page and HTTP 200, so only responses
                    // carrying Flipboard headers are accepted.
                    val headers = response.headers()
                    // A response carrying neither header is rejected here, and onErrorReturn then
                    // serves the local copy.
                    if (!headers.names().contains("X-Flipboard-Server") && !headers.names().contains("x-amz-meta-flipboard")) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }

                    // use closes the body after whichever branch runs; a null body skips the when
                    // and reaches the exception at the end of the block.
                    response.body()?.use { body ->
                        when (response.code()) {
                            // Status 418 becomes an IOException carrying the X-Flipboard-Reason
                            // text, or a default message when that header is missing or blank.
                            418 -> {
                                val reason = headers["X-Flipboard-Reason"]
                                throw IOException(if (reason.isNullOrBlank()) "Service down for maintenance" else reason)
                            }
                            304 -> {
                                if (logger.isEnabled) {
                                    FlipLog.d(logger, "[${staticFileInfo.filename}] File fetched, but not modified")
                                }
                                // Touching the timestamp restarts the expiry window in
                                // isCacheExpired, so a file confirmed unchanged is not fetched
                                // again until the period passes.
                                cacheFile.setLastModified(System.currentTimeMillis())
                                return@map BytesFileEvent(readCacheBytes(), false)
                            }
                            200 -> {
                                // The body is written to the cache file's path plus ".temp" first,
                                // so a download that fails midway leaves the existing cache file
                                // untouched.
                                File("$cacheFile.temp").let { tempFile ->
                                    tempFile.sink().use { sink -> body.source().readAll(sink) }

                                    // The old file is deleted before the rename. If the rename
                                    // then fails, no cache file remains, so onErrorReturn falls
                                    // back to the bundled asset or a RefetchFileEvent.
                                    if (cacheFile.exists()) {
                                        cacheFile.delete()
                                    }
                                    if (!tempFile.renameTo(cacheFile)) {
                                        throw IOException("Couldn't rename $tempFile to $cacheFile")
                                    }
                                }

                                // A header absent from this response removes the stored value, so
                                // a stale one is not sent next time. cacheKey is saved so that
                                // setupCacheFile can later tell whether the file on disk matches
                                // the current language, locale and version.
                                sharedPrefs.edit().also {
                                    headers["Etag"]?.let { etag ->
                                        it.putString(etagKey, etag)
                                    } ?: run {
                                        it.remove(etagKey)
                                    }
                                    headers["Last-Modified"]?.let { lastModifiedHeaderEntry ->
                                        it.putString(lastModifiedKey, lastModifiedHeaderEntry)
                                    } ?: run {
                                        it.remove(lastModifiedKey)
                                    }
                                    it.putString(cacheKeyPref, cacheKey)
                                }.apply()
                                if (logger.isEnabled) {
                                    FlipLog.d(logger, "[${staticFileInfo.filename}] File fetched")
                                }
                                // The bytes are read back from the renamed file, because readAll
                                // has already consumed the body.
                                return@map NoRefetchByteFile(readCacheBytes())
                            }
                            else -> throw IOException("Unexpected HTTP response")
                        }
                    }
                    throw IllegalStateException("Response body is null")
                }
                .onErrorReturn { throwable ->
                    if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
                        if (logger.isEnabled) {
                            FlipLog.d(logger,
                                    "[${staticFileInfo.filename}] Failed to fetch file, using " +
                                            "${if (cacheFile.exists()) "old cached" else "bundled"} copy", throwable)
                        }
                        BytesFileEvent(readCacheBytes(), true)
                    } else {
                        if (logger.isEnabled) {
                            FlipLog.d(logger,
                                    "[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :(", throwable)
                        }
                        RefetchFileEvent()
                    }
                }
    }

    /**
     * The content guide takes its language and locale from ContentGuideStore, while every other
     * file uses the device language and LocaleManager's effective locale; both values feed the
     * request and the cache key.
     */
    private fun getLanguage() =
            if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE)
                ContentGuideStore.language
            else
                Locale.getDefault().language

    private fun getLocaleCode() =
            if (staticFileInfo == StaticFileInfo.CONTENT_GUIDE)
                ContentGuideStore.locale
            else
                LocaleManager.effectiveLocale

    /**
     * Example: with no configured duration on an unmetered connection, the period is 1 hour, so a
     * file last modified 90 minutes ago counts as expired. On a metered connection a configured 30
     * minutes is raised to 24 hours.
     */
    private fun isCacheExpired(): Boolean {
        val refetchDuration = ConfigSettingStore.config.run {
            if (refetchSectionsAndConfigJSONBackgroundDuration > 0) {
                refetchSectionsAndConfigJSONBackgroundDuration.toMillis()
            } else {
                // 1 hour when no duration is configured
                1000 * 60 * 60L
            }
        }

        val expirationPeriodInMillis = if (FlipboardManager.instance.networkManager.isConnectionMetered) {
            max(refetchDuration, 1000 * 60 * 60 * 24L)
        } else {
            refetchDuration
        }
        val now = System.currentTimeMillis()
        // File.lastModified returns 0 for a missing file, so a missing cache file always counts as
        // expired.
        return now - cacheFile.lastModified() >= expirationPeriodInMillis
    }

    /**
     * Reads the whole cached file, or the bundled asset when no cached file exists. Returns null
     * when neither is available, or when reading throws an IOException, which is only logged.
     */
    private fun readCacheBytes(): ByteArray? {
        try {
            val bundledAssetPath = staticFileInfo.bundledAssetPath
            val inputStream = if (cacheFile.exists()) {
                cacheFile.inputStream()
            } else {
                bundledAssetPath?.let {
                    FlipboardManager.instance.assetManager.open(bundledAssetPath)
                }
            } ?: return null
            inputStream.use { stream ->
                val bs = ByteArray(stream.available())
                DataInputStream(stream).readFully(bs)
                return bs
            }
        } catch (e: IOException) {
            if (logger.isEnabled) {
                FlipLog.d(logger,
                        "[${staticFileInfo.filename}] Failed to load " +
                                "${if (cacheFile.exists()) "cached" else "bundled"} file",
                        e)
            }
        }
        return null
    }

    private fun setupCacheFile() {
        if (logger.isEnabled) {
            FlipLog.d(logger,
                    "[${staticFileInfo.filename}] setting up cache file for lang=${getLanguage()}, locale=${getLocaleCode()}, version=${FlipboardManager.instance.accountService.appVersion}")
        }
        // A change of language, locale or app version yields a different SHA-1 name, so each
        // combination gets its own file in the shared directory.
        cacheKey = "${staticFileInfo.filename}-${getLanguage()}-${getLocaleCode()}-${FlipboardManager.instance.accountService.appVersion}".sha1()
        cacheFile = File(FlipboardManager.instance.sharedDirectory, cacheKey)
        // The stored key is written only after a successful 200. When it names a different file,
        // its ETag and Last-Modified describe that file, so they are cleared along with the key
        // and the old file is deleted. Otherwise the server could answer 304 for content that is
        // not on disk under the new name.
        sharedPrefs.getString(cacheKeyPref, null)?.let {
            if (it != cacheKey) {
                // old cacheFile found, so remove related entries
                if (logger.isEnabled) {
                    FlipLog.d(logger, "[${staticFileInfo.filename}] Old cache file found, deleting...")
                }
                sharedPrefs.edit().also { editor ->
                    editor.remove(etagKey)
                    editor.remove(lastModifiedKey)
                    editor.remove(cacheKeyPref)
                }.apply()
                File(FlipboardManager.instance.sharedDirectory, it).delete()
            }
        }
    }

    fun load(): Observable<out FileEvent> {
        // Rebuilt on every load, so a locale or version change since construction is picked up
        // before the branch below is chosen.
        setupCacheFile()
        // Fetches only when online and the file is missing or expired. Otherwise an existing or
        // bundled copy is emitted with no network call, and when neither exists a RefetchFileEvent
        // is emitted.
        return if (FlipboardManager.instance.networkManager.isConnected && (!cacheFile.exists() || isCacheExpired())) {
            fetch()
        } else if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
            if (logger.isEnabled) {
                FlipLog.d(logger,
                        "[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy " +
                                "(network available = ${FlipboardManager.instance.networkManager.isConnected}, " +
                                "cache file exists = ${cacheFile.exists()}, " +
                                "cache file expired = ${isCacheExpired()}, " +
                                "bundled file exists = ${staticFileInfo.bundledAssetPath != null})")
            }
            // readCacheBytes runs right here, when load is called, not when the Observable is
            // subscribed.
            Observable.just(BytesFileEvent(readCacheBytes(), true))
        } else {
            if (logger.isEnabled) {
                FlipLog.d(logger, "[${staticFileInfo.filename}] No network and no copies available :(")
            }
            Observable.just(RefetchFileEvent())
        }
    }
}
