/*
 * Creates the OkHttp disk cache for image downloads in the image-download-cache directory, sized
 * from the cache settings with a floor of 32 MB.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import okhttp3.Cache
import app.settings.CacheSettingsFragment

internal object ImageDownloadCacheSupplier : () -> Cache {

    override fun invoke(): Cache {
        val context = FlipboardManager.instance.appContext
        val dir = ResponseCache.getCacheDir(context, "image-download-cache", true)
        val settings = CacheSettingsFragment.getSettings()
        // A setting of 10 gives 33554432 bytes, and 100 gives 104857600.
        val size = (Math.max(32, settings.sizeMegabytes) * 1024 * 1024).toLong()
        return Cache(dir, size)
    }
}
