/*
 * Ad session that tracks a WebView ad. The private constructor forces use of create, which returns
 * null when the SDK is inactive or construction throws.
 */
package app.ads

import android.webkit.WebView
import flipboard.ads.OmidAdManager
import omid.adsession.AdSession as OmidAdSession

class WebAdSession private constructor(adWebView: WebView) : AdSession() {
    override val adSession: OmidAdSession = OmidAdManager.createWebAdSession(adWebView)

    companion object {
        fun create(adWebView: WebView): WebAdSession? {
            try {
                if (OmidAdManager.isActive()) {
                    return WebAdSession(adWebView)
                }
            } catch (e: Exception) {
                OmidAdManager.logToServer(e, null)
            }
            return null
        }
    }
}
