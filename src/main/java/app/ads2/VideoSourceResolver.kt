package app.ads2

import android.net.Uri
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardApp
import flipboard.service.SettingsPrefs
import okhttp3.Request
import observers.SimpleObserver
import java.util.concurrent.TimeUnit

/**
 * Chooses how a video is played and keeps the cached FTV cookie set up to date.
 */

object VideoSourceResolver {

    /** One day in milliseconds */
    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)

    /**
     * Video playback targets, each with the name used for usage reporting.
     */
    enum class VideoSourceType(val usageName: String) {
        NATIVE("watchview"),

        YOUTUBE_API("youtubeApi"),

        YOUTUBE_APP("youtubeApp"),

        YOUTUBE_WEBVIEW("youtubeWebview"),

        WEBVIEW("webview"),

        INVALID("invalid")
    }

    @JvmStatic
    fun isTrackingAllowed(): Boolean {
        val networkManager = FlipboardApp.get().networkManager
        return !networkManager.isPrivacyOptOut && !networkManager.isAdTrackingLimited
    }

    /**
     * Fetches the cookie endpoint and returns the name=value part of each cookie set for the media domain.
     */
    @JvmStatic
    private fun fetchCookieDomains(): Set<String> {
        val cookieUrl = "https://c.ms.app.example/c"
        val request = Request.Builder()
            .url(cookieUrl)
            .build()
        return FlipboardApp.get().accountService.httpClient
            .newCall(request)
            .execute().use { response ->
                response.headers("Set-Cookie")
                    .filter { header -> header.contains("Domain=ms.app.example") }
                    .map { header -> header.split(';')[0] }
                    .toSet()
            }
    }

    fun getStoredFtvSet(): Set<String>? = SettingsPrefs.getSettingsPrefs()
        .getStringSet("pref_key_ftv_c_set", null)

    /**
     * Refresh the stored FTV cookie set in the background.
     *
     * Does nothing unless the current user has a uid. Unless [force] is set, a stored
     * non-empty set younger than one day is kept as it is.
     * @param force If true, refresh immediately even if data is recent
     */
    fun refreshFtvSet(force: Boolean) {
        if (!FlipboardApp.get().currentUser.hasUid()) return

        val lastFetchTimestamp = SettingsPrefs.getSettingsPrefs()
            .getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)

        if (!force) {
            val stored = getStoredFtvSet()
            if (!stored.isNullOrEmpty() && (System.currentTimeMillis() - lastFetchTimestamp) < ONE_DAY_MILLIS) {
                // Use existing cached data, no need to refresh
                return
            }
        }

        io.reactivex.rxjava3.core.Observable.fromCallable {
            fetchCookieDomains()
        }
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnNext { domains: Set<String> ->
                val editor = SettingsPrefs.getSettingsPrefs().edit()
                editor.putStringSet("pref_key_ftv_c_set", domains)
                editor.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
                editor.apply()
            }
            .subscribe(SimpleObserver())
    }

    /**
     * Resolve the playback source for a given URL.
     *
     * YouTube links go to the YouTube app or a YouTube web view; first-party videos with an
     * H.264 URL or an allowed file type play natively; other links on the app's own host are
     * invalid and everything else opens in a web view.
     */
    fun resolveSource(
        videoUrl: String?,
        mimeType: String?,
        service: String?,
        h264Url: String?,
    ): VideoSourceType {
        if (videoUrl == null) return VideoSourceType.INVALID
        val uri = Uri.parse(videoUrl)


        // YouTube links
        val isYouTube = service == "youtube" || uri.host?.contains("youtube.com") ?: false
        if (isYouTube) {
            return when {
                YouTubeAppInfo.state() == 1 -> VideoSourceType.YOUTUBE_APP
                else -> VideoSourceType.YOUTUBE_WEBVIEW
            }
        }

        // First-party videos that can be played natively
        if (service == "flipboard") {
            if (h264Url != null) return VideoSourceType.NATIVE
            if (isDirectVideoUri(uri, mimeType))
                return VideoSourceType.NATIVE
        }


        // Remaining links on the app's own host are not playable; everything else opens in a web view
        return when {
            uri.host?.contains("app.example") ?: false -> VideoSourceType.INVALID
            else -> VideoSourceType.WEBVIEW
        }
    }

    /**
     * Check if a video URI points to a direct video file based on extension or MIME type.
     *
     * @param videoUri The parsed video URI
     * @param mimeType The MIME type of the video, or null
     * @return true if the path extension or the MIME type is allowed by the config
     */
    fun isDirectVideoUri(videoUri: Uri, mimeType: String?): Boolean {
        // Check by file extension
        ConfigSettingStore.getConfig().allowedVideoFileExtensions.forEach { ext ->
            if (videoUri.path?.endsWith(ext) == true) return true
        }

        // Check by MIME type
        return mimeType != null && ConfigSettingStore.getConfig().allowedVideoMimeTypes.contains(mimeType)
    }

}
