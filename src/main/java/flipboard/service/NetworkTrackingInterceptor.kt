/*
 * OkHttp interceptor that records the full URL of each request accepted by
 * RequestLogEntry.isFlipboardApiRequest in the manager's crash info, then passes every request on
 * unchanged.
 */
package flipboard.service

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Response

class NetworkTrackingInterceptor internal constructor(private val manager: FlipboardManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.crashInfo.trackNetworkUrl(url)
        }
        return chain.proceed(request)
    }
}
