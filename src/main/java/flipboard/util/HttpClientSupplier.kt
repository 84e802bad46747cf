/*
 * Builds the OkHttpClient for image downloads from the app's shared network client. It adds
 * ImageLoader's download cache, an application-level CacheControlInterceptor, and a network-level
 * interceptor that resends each request with its URL rebuilt from its string form.
 */
package flipboard.util

import app.ads2.CacheControlInterceptor
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

internal object HttpClientSupplier : () -> OkHttpClient {

    override fun invoke(): OkHttpClient {
        // newBuilder leaves the shared client unchanged, while the new client keeps its connection
        // pool and dispatcher.
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.cache(ImageLoader.imageDownloadCache)
        builder.interceptors().add(CacheControlInterceptor())
        builder.addNetworkInterceptor(RewriteUrlInterceptor())
        return builder.build()
    }

    private class RewriteUrlInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url.toString()
            return chain.proceed(request.newBuilder()
                    .url(url)
                    .build())
        }
    }
}
