/*
 * Ad session for a native view. The factory returns null when the SDK is inactive or construction
 * throws, and logs the thrown error.
 */
package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.OmidAdManager
import flipboard.model.VendorVerification
import omid.adsession.AdSession as OmidAdSession

open class NativeAdSession(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean) : AdSession() {
    /**
     * Built during construction, so a throwing SDK call lands in create's catch rather than later.
     */
    override val adSession: OmidAdSession = OmidAdManager.createNativeAdSession(nativeAdView, adContext, scripts, isVideo)

    companion object {
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean = false): NativeAdSession? {
            try {
                if (OmidAdManager.isActive()) {
                    return NativeAdSession(nativeAdView, adContext, scripts, isVideo)
                }
            } catch (e: Exception) {
                OmidAdManager.logToServer(e, null)
            }
            return null
        }
    }
}
