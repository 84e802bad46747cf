/*
 * A WebViewClient that passes page start and finish URLs to two optional callbacks; either may be
 * null, in which case that event is only handled by the base client.
 */
package app.ui.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class PageEventClient(private val onPageStarted : ((String?) -> Unit)?, private val onPageFinished : ((String?) -> Unit)?) :
    WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?
    ) {
        super.onPageFinished(view, url)
        // The base handling runs first, then the callback receives the URL, which may be null.
        onPageFinished?.invoke(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted?.invoke(url)
    }
}
