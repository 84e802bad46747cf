package app.ads2

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/**
 * Whether the YouTube app can take a video: [state] is [NOT_INSTALLED], [INSTALLED] (installed and
 * enabled) or [DISABLED].
 */
object YouTubeAppInfo {
    const val PACKAGE_NAME = "com.google.android.youtube"
    const val NOT_INSTALLED = 0
    const val INSTALLED = 1
    const val DISABLED = 2

    @JvmStatic
    fun state(): Int = try {
        val info = FlipboardManager.instance.appContext.packageManager.getApplicationInfo(PACKAGE_NAME, 0)
        if (info.enabled) INSTALLED else DISABLED
    } catch (e: PackageManager.NameNotFoundException) {
        NOT_INSTALLED
    }
}
