/*
 * Provides a shared OkHttp client backed by a 32 MiB disk cache, plus helpers that download bytes,
 * read only from a cache, or check whether a URL is cached. diskCache and client are created
 * lazily on first use from FlipboardManager's app context and network client, so clearDiskCache or
 * getCachedBytes is what first builds them. getCacheDir picks between internal and external
 * storage using the cache location setting and whether the external dir is readable. The helpers
 * that take a client parameter work with any client, and only getCachedBytes uses the shared one.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import app.ads2.CacheControlInterceptor
import app.settings.CacheSettingsFragment
import app.util.subscribeOnIoThread
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import io.reactivex.rxjava3.core.Observable
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Interceptor
import util.Optional2
object ResponseCache {
    /**
     * Maximum size is 32*1024*1024 = 33,554,432 bytes, and passing true to getCacheDir schedules
     * removal of the directory that is not chosen the first time this is accessed.
     */
    private val diskCache: Cache by lazy {
        val context: Context = FlipboardManager.instance.appContext
        val dir = getCacheDir(context, "download-cache", true)
        Cache(dir, (32 * 1024 * 1024).toLong())
    }
    private val client: OkHttpClient by lazy {
        val okHttpClient = FlipboardManager.instance.networkManager.client
        val builder = okHttpClient.newBuilder()
        builder.interceptors().add(CacheControlInterceptor())
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                var request = chain.request()
                val url = request.url.toString()
                request = request.newBuilder()
                        .url(url)
                        .build()
                return chain.proceed(request)
            }
        })
        // The same Cache instance is later emptied by clearDiskCache.
        builder.cache(diskCache)
        builder.build()
    }

    @JvmStatic
    fun clearDiskCache() {
        diskCache.evictAll()
    }

    @JvmStatic
    fun getCachedBytes(url: String): Pair<ByteArray, MediaType?>? {
        return getFromCache(url, client)
    }

    fun fetchBytesObservable(url: String, client: OkHttpClient): Observable<Optional2<Pair<ByteArray, String>?>> {
        // The result is wrapped in Optional2 because downloadBytes can return null, and an RxJava
        // 3 map cannot emit null.
        return Observable.just(url).subscribeOnIoThread().map { Optional2(downloadBytes(it, client)) }
    }
    fun fetchResponseObservable(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url).subscribeOnIoThread().map {
            try {
                val request = Request.Builder().url(it).build()
                val response = client.newCall(request).execute()
                // A null body becomes a NullPointerException and an IOException is rethrown after
                // logging, so both reach the subscriber as errors; the body is not closed here and
                // stays with the caller.
                response.body ?: throw NullPointerException("response body is null")
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }
    }

    @JvmStatic
    fun getCacheDir(context: Context, cacheDirName: String, deleteOldCache: Boolean): File = with(context) {
        var cache: File
        val preference = CacheSettingsFragment.location
        // The internal private directory is always obtained first and is the default result.
        cache = getDir(cacheDirName, Context.MODE_PRIVATE)
        var newCache: File? = getExternalFilesDir(cacheDirName)
        // An external directory that cannot be read is treated as unavailable.
        if (newCache != null && !newCache.canRead()) {
            newCache = null
        }
        // The swap leaves newCache holding whichever directory was not chosen; for example, a
        // readable external dir with any non-internal preference is used, and the internal dir is
        // scheduled for deletion.
        if (newCache != null && preference != CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            // We can use the external storage, and it's preferred
            val internalCache = cache
            cache = newCache
            newCache = internalCache
        }
        if (deleteOldCache) {
            // the directory not used as cache is removed
            FlipboardManager.instance.scheduleAction { newCache?.deleteRecursively() }
        }
        cache
    }

    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val request: Request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // A non-success status closes the response and gives null, so callers cannot tell an
            // HTTP error from a failed read.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body ?: return null
            val bytes = body.bytes()
            // A missing content type becomes the string "null" through Kotlin's null-safe
            // toString.
            val contentType = body.contentType().toString()
            body.close()
            return Pair(bytes, contentType)
        } catch (e: IOException) {
            FlipLog.default.d("getBytes failed for url: $url", e)
            return null
        }
    }

    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            // FORCE_CACHE never goes to the network, and OkHttp answers a miss with a 504 and an
            // empty body, which the empty-bytes check turns into null.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            val body = response.body
            if (body != null) {
                val bytes = body.bytes()
                body.close()
                return if (bytes.isNotEmpty()) Pair(bytes, body.contentType()) else null
            }
        } catch (e: IOException) {
            FlipLog.default.d("getFromCache failed for url: $url", e)
        }
        return null
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        try {
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            // A cache miss gives the 504 response, so this returns false; reading the status after
            // close is still valid.
            return response.isSuccessful
        } catch (e: IOException) {
            FlipLog.default.d("hasInCache failed for url: $url", e)
        } catch (e: IllegalArgumentException) {
            FlipLog.default.d("hasInCache failed for url: $url", e)
        }
        return false
    }
}
