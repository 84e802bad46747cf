/*
 * Hosts an Android WebView inside Compose with script, zoom, wide-viewport and multi-window
 * settings turned on. Page start and finish events go through a PageEventClient to the caller's
 * callbacks. ComposeWebView only renames its callbacks and passes them through.
 */
package app.ui.webview

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebView(
    urlToLoad: String,
    modifier: Modifier = Modifier,
    onWebViewCreated : ((WebView) -> Unit)? = null,
    onPageStarted : ((String?) -> Unit)? = null,
    onPageFinished : ((String?) -> Unit)? = null,

) {
    // factory builds the view once; update runs loadUrl after creation and again whenever Compose
    // re-runs the update block, so a new urlToLoad reloads the same view.
    AndroidView(factory = {
        WebView(it).apply {
            // Runs before the settings and client below, so any of those same settings or a
            // webViewClient set in this callback is overwritten.
            onWebViewCreated?.invoke(this)
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.builtInZoomControls = true
            settings.setSupportZoom(true)
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportMultipleWindows(true)
            // Replaces any earlier client; null callbacks simply mean no event is forwarded.
            webViewClient = PageEventClient(onPageStarted,onPageFinished)
        }

    }, modifier = modifier, update = {
        it.loadUrl(urlToLoad)
    })
}

/** The web view of the add-a-link screen: [onUrlChange] hears each page that starts, [onSearch] each that finishes. */
@Composable
fun ComposeWebView(
    url: String,
    onWebViewCreated: ((WebView) -> Unit)? = null,
    onUrlChange: (String?) -> Unit,
    onSearch: (String?) -> Unit,
    modifier: Modifier = Modifier,
) = WebView(
    urlToLoad = url,
    modifier = modifier,
    onWebViewCreated = onWebViewCreated,
    onPageStarted = onUrlChange,
    onPageFinished = onSearch,
)
