/*
 * Hands a reader document to a loaded page and turns the page's link taps into events. Once the
 * page finishes loading, the document payload is run through BinaryDecoder.decode and passed to
 * the page's loadDocument script; every navigation the page then attempts is blocked and published
 * on the shared urlEvents stream.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import serialization.BinaryDecoder
import rx.ConflatedState
import flipboard.model.ReaderDocument

class ReaderDocumentWebViewClient(private val context: Context) : WebViewClient() {

    /**
     * Must be assigned before the page finishes loading, or onPageFinished throws on this
     * uninitialized property.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val jsString = BinaryDecoder.decode(readerDocument.payload?.document)
        view.evaluateJavascript("loadDocument($jsString)", null)

        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        urlEvents.offer(ReaderUrl(url))
        // Returning true stops the WebView from loading the URL itself.
        return true
    }

    companion object {
        /**
         * Held in the companion, so one stream is shared by every client instance.
         */
        val urlEvents = ConflatedState<ReaderUrl>()
    }

}
