package flipboard.io

import wn.DiskCache
import wn.ObjectCache
import flipboard.service.FlipboardManager
import json.JsonCacheSerializer
import java.io.File

val userDataCache: ObjectCache
    get() = cacheOf(FlipboardManager.instance)

// One cache per app (the test host runs one app after another in the same process)
private var cached: Pair<FlipboardManager, ObjectCache>? = null

@Synchronized
private fun cacheOf(app: FlipboardManager): ObjectCache = cached?.takeIf { it.first === app }?.second ?: run {
    val cacheRoot = File(app.appContext.filesDir, "user-data-cache")
    cacheRoot.mkdir()
    ObjectCache(DiskCache(cacheRoot, JsonCacheSerializer())).also { cached = app to it }
}
