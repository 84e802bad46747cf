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
    AndroidView(factory = {
        WebView(it).apply {
            onWebViewCreated?.invoke(this)
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.builtInZoomControls = true
            settings.setSupportZoom(true)
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportMultipleWindows(true)
            webViewClient = PageEventClient(onPageStarted,onPageFinished)
        }

    }, modifier = modifier, update = {
        it.loadUrl(urlToLoad)
    })
}
