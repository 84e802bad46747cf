package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.OmidAdManager
import flipboard.model.VendorVerification
import xh.b_2

open class NativeAdSession(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean) : AdSession() {
    override val adSession: b_2 = OmidAdManager.createNativeAdSession(nativeAdView, adContext, scripts, isVideo)

    companion object {
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean = false): NativeAdSession? {
            try {
                if (OmidAdManager.isActive()) {
                    return NativeAdSession(nativeAdView, adContext, scripts, isVideo)
                }
            } catch (e: Exception) {
                OmidAdManager.errorHandler(e, null)
            }
            return null
        }
    }
}
