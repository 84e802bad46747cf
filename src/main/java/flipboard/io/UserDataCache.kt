package flipboard.io

import wn.DiskCache
import wn.ObjectCache
import flipboard.service.FlipboardManager
import json.JsonCacheSerializer
import java.io.File

val userDataCache: ObjectCache
    get() = cacheLazy.value

private val cacheLazy = lazy {
    val cacheRoot = File(FlipboardManager.instance.appContext.filesDir, "user-data-cache")
    cacheRoot.mkdir()
    ObjectCache(DiskCache(cacheRoot, JsonCacheSerializer()))
}
