/*
 * Static forms of a few extension helpers, for callers that write `Extensions.x(..)`.
 */
package app.util

import io.reactivex.rxjava3.core.Observable

object Extensions {
    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMainThread()

    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIoThread()

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}

/** `JsonUtil.getPrettyJSON(json)`: JSON text with indents (the text itself when it doesn't parse). */
object JsonUtil {
    @JvmStatic
    fun getPrettyJSON(json: String?): String = StringUtils.prettyPrintJson(json) ?: json.orEmpty()
}

/** `PerformanceCounter.runOnMainThread(runnable)`: runs on the main thread (at once when already there). */
object PerformanceCounter {
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) = AgentInfoHolder.runOnUiThread(runnable)
}
