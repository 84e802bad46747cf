package flipboard.io

import cache.DiskCache
import cache.MemoryCache
import flipboard.service.FlipboardManager
import json.JsonCacheSerializer
import java.io.File

val userDataCache: MemoryCache
    get() = cacheLazy.value

private val cacheLazy = lazy {
    val cacheRoot = File(FlipboardManager.instance.appContext.filesDir, "user-data-cache")
    cacheRoot.mkdir()
    MemoryCache(DiskCache(cacheRoot, JsonCacheSerializer()))
}
