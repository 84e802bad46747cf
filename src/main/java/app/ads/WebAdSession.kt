package app.ads

import android.webkit.WebView
import flipboard.ads.OmidAdManager
import xh.b_2

class WebAdSession private constructor(adWebView: WebView) : AdSession() {
    override val adSession: b_2 = OmidAdManager.createWebAdSession(adWebView)

    companion object {
        fun create(adWebView: WebView): WebAdSession? {
            try {
                if (OmidAdManager.isActive()) {
                    return WebAdSession(adWebView)
                }
            } catch (e: Exception) {
                OmidAdManager.errorHandler(e, null)
            }
            return null
        }
    }
}
