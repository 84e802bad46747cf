/*
 * Collects usage events, sends them in batches by HTTP POST, and keeps any batch that cannot be
 * sent in a local file. Events go into `submit` and onto a serialized subject. The `init` block
 * groups them into a batch once no new event has arrived for 1000 ms. Each batch is serialized as
 * one value, URL-encoded into a `data=` form field and passed through `UrlEncoder.deflate` before
 * an asynchronous upload. Failed uploads append their events to a cache file, one per line, and
 * `networkBecameAvailable` reads that file, deletes it and sends its events the same way.
 * `addToCache` and `getAndEmptyCache` are synchronized on the instance because OkHttp callbacks
 * and the io scheduler call them from different threads.
 */
package flipboard.toolbox.usage

import android.content.Context
import rx.ObserverAdapter
import app.util.UrlEncoder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class UsageManager protected constructor(
    appContext: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {},
    private val logException: (Throwable, String) -> Unit
) {
    private val usageCacheFile = File(appContext.filesDir, "usage-events.json")
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    // Zone and DST offsets are in milliseconds, so dividing by 60 000 gives minutes. For example,
    // -18 000 000 + 3 600 000 = -14 400 000 ms gives -240. The value is taken once, at
    // construction.
    val utcOffsetMinutes: Int = Calendar.getInstance().let {
        (it[Calendar.ZONE_OFFSET] + it[Calendar.DST_OFFSET]) / 60 / 1000
    }

    // Running total of request plus response body lengths, added in `onResponse` only. Bodies of
    // unknown length count as 0.
    val bytesTransferred = AtomicLong()

    // The event always goes onto the bus that feeds batched uploads. `this.` is needed because the
    // Boolean parameter shadows the callback property of the same name.
    fun submit(usageEvent: UsageEvent, sendToFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (sendToFirebase)
            this.sendToFirebase(usageEvent)
    }

    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    open fun getSessionId(): String? = null

    open fun getUdid(): String? = null

    open fun getVariant(): String? = null

    open fun getNetwork(): String? = null

    open fun getNetworkOperatorName(): String? = null

    open fun getReferringCampaign(): String? = null

    open fun getActivatedVersion(): String? = null

    open fun getRunningExperiments(): String? = null

    open fun getContentGuideEdition(): String? = null

    open fun getFromBriefing(): Boolean? = null

    open fun getAppMode(): String? = null

    // The default throws, so subclasses must override it. Returning null makes every batch go to
    // the cache instead of the network.
    open fun getUsageUrl(): String? = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    open fun getUserId(): Long = 0

    open fun isInDarkTheme(): Boolean = false

    abstract fun getProductType(): UsageEvent.ProductType

    abstract fun getVersion(): String

    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)

    abstract fun serialize(usageEvent: Any): String

    private fun getSimpleString(usageEvent: UsageEvent): String =
        usageEvent.event_category.toString() + '/' + usageEvent.event_action

    // Appends rather than overwrites, so events cached earlier are kept. Each serialized event is
    // followed by a newline, and `readValues` must parse that format.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            FileOutputStream(usageCacheFile, true).use { outputStream ->
                for (usageEvent in usageEvents) {
                    serialize(usageEvent, outputStream)
                    outputStream.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // On an IOException these events are not kept anywhere; only their count and
            // category/action labels reach the log.
            val numEvents = usageEvents.size
            val simpleStrings = usageEvents.map { getSimpleString(it) }
            logException.invoke(e, "Missed $numEvents events: $simpleStrings")
        }
    }

    // The file is deleted only after `readValues` returns. If parsing throws, the file stays and
    // the exception goes to the caller.
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        var eventList = emptyList<UsageEvent>()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { inputStream ->
                eventList = readValues(inputStream).toList()
                usageCacheFile.delete()
            }
        }
        return eventList
    }

    private fun upload(usageEvents: List<UsageEvent>, rawData: ByteArray) {
        val usageUrl = getUsageUrl()
        // An empty batch or a missing URL takes the cache path. An empty list writes no events.
        if (usageEvents.isEmpty() || usageUrl == null) {
            addToCache(usageEvents)
            return
        }

        // The body holds the deflated bytes. The media type names the form encoding the payload
        // had before `UrlEncoder.deflate`, and the header declares the deflate step.
        val request = Request.Builder()
            .url(usageUrl)
            .header("Content-Encoding", "deflate")
            .post(rawData.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType()))
            .build()

        // `enqueue` returns at once. The callbacks below run later on OkHttp's threads, and each
        // path calls `UsageEvent.recycle` only after the cache write or `onUsageEventsSent` has
        // returned.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            // A non-2xx status keeps the batch for a later retry. Only a 2xx reports the events to
            // the subclass as sent.
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }
                // `contentLength` gives -1 when the length is unknown, and a missing body also
                // maps to -1. `max` clamps both cases to 0, so a 512-byte request with an unknown
                // response length adds 512.
                val requestLength = Math.max(0L, response.request.body?.contentLength() ?: -1L)
                val responseLength = Math.max(0L, response.body?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(requestLength + responseLength)
                UsageEvent.recycle(usageEvents)
                // Closing the body releases the connection back to OkHttp.
                response.body?.close()
            }
        })
    }

    // Returns the original list together with the bytes, so `upload` can cache the events
    // themselves if sending fails.
    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val string = "data=" + UrlEncoder.encode(serialize(usageEvents))
        val rawData = UrlEncoder.deflate(string.toByteArray(Charsets.UTF_8))
        return Pair(usageEvents, rawData)
    }

    // `just(1)` only triggers the chain. Draining the file, encoding and starting the upload all
    // run on the io scheduler, and an empty cache reaches `upload` as an empty list.
    fun networkBecameAvailable() {
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .map { getAndEmptyCache() }
            .map { deflate(it) }
            .doOnNext { (first, second) ->
                upload(
                    first,
                    second
                )
            }
            .subscribe(ObserverAdapter())
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            return versionName + '-' +
                    versionCode.toString() +
                    if (isDebugBuild) {
                        "d" // For debug builds
                    } else if (isFlipsterBuild) {
                        "b" // For Flipster builds
                    } else {
                        ""
                    }
        }
    }

    init {
        // This assignment replaces any manager stored earlier, so the last instance constructed is
        // the one `UsageEvent` sees.
        UsageEvent.usageManager = this
        // Events are batched until none has arrived for GROUPING_TIME, then sent together
        eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS)
            .run {
                // Each emission of the debounced stream closes the current buffer. Events at 0,
                // 300 and 600 ms followed by silence produce one list of three at about 1600 ms,
                // which is then encoded and uploaded on the debounce's scheduler thread.
                eventBus.buffer(this)
                    .map { deflate(it) }
                    .subscribe { (first, second) -> upload(first, second) }
            }
    }
}
