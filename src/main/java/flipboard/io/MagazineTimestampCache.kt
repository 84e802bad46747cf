/*
 * Records, per magazine target, the millisecond time it was last marked read, kept in a JSON disk
 * cache under a "user-cache" folder in the app's cache directory; the cache is built on first use,
 * and targets never marked read return 0.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import json.JsonSerializer
import java.io.File
import wn.DiskCache
import wn.ObjectCache

object MagazineTimestampCache {
    private val userCache: ObjectCache by lazy(UserCacheFactory())

    fun getLastReadTime(magazineTarget: String): Long {
        return userCache.get(magazineTarget, java.lang.Long.TYPE) ?: 0L
    }

    @JvmStatic
    fun markMagazineRead(magazineTarget: String) {
        userCache.put(magazineTarget, System.currentTimeMillis())
    }

    private class UserCacheFactory : Function0<ObjectCache> {
        override fun invoke(): ObjectCache {
            // mkdir's result is ignored, so an already existing folder is reused as is.
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "user-cache")
            cacheDir.mkdir()
            return ObjectCache(DiskCache(cacheDir, JsonSerializer()))
        }
    }
}
