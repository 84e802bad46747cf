/*
 * Shows an ad feed item in a native ad page view, wrapped in a Google NativeAdView when built for
 * unified native ads, and binds an ad FeedItem to it. bind stores the item, attaches any unified
 * ad, sets up clicks and hooks the page's visibility and session callbacks. omSession holds a
 * verification session that is restarted each time the page turns visible and rebuilt when it
 * turns hidden, with pageVisible keeping the last reported state.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.ads.NativeAdSession
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.Section
import app.ads2.ActionTracker
import app.ads2.CrashlyticsLogger

class AdItemView2(private val context: Context, isDfpUnifiedNativeAd: Boolean) : FeedItemView {
    private val horizontalSpacing: Int
    private val overflowSpacing: Int
    private val nativeAdView: NativeAdView?
    private val pageView: NativeAdItemView
    private var omSession: NativeAdSession? = null
    private var pageVisible = false
    override fun getItem(): FeedItem = adItem
    private val rootView: ViewGroup

    override fun getView(): ViewGroup = rootView

    override fun isFullWidth(): Boolean = false

    /**
     * getItem throws until bind has received a non-null item.
     */
    private lateinit var adItem: FeedItem

    override fun bind(fromSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves earlier state untouched; adItem is set before the refersTo check, so
        // getItem returns it even when nothing else is wired.
        item ?: return
        adItem = item
        val ad = adItem.refersTo ?: return
        adItem.dfpUnifiedNativeAd?.also {
            nativeAdView?.setNativeAd(it)
        }
        pageView.bind(adItem, section)
        // Clicks are left to the NativeAdView or the custom template ad; only other ads get a
        // handler that opens the link and sends click tracking.
        if (nativeAdView != null || ad.isDfpCustomTemplateAd) {
            pageView.setOnClickListener(null)
        } else {
            pageView.setOnClickListener {
                FeedAdManager.openAdLink(
                    ActionTracker.forView(pageView),
                    section,
                    ad.flintAd,
                    ad.sourceURL
                )
                FeedAdManager.logAdClick(
                    ad.clickTrackingUrls,
                    ad.flintAd
                )
            }
        }
        // Hidden to visible closes then starts the session; visible to hidden releases it and
        // builds a new one, so the next appearance starts fresh. Repeated reports of the same
        // state change nothing.
        pageView.onPageOffsetChanged = { isVisible ->
            omSession?.let {
                if (!pageVisible && isVisible) {
                    it.close()
                    it.start()
                } else if (pageVisible && !isVisible) {
                    it.release()
                    initVerification()
                }
            }
            pageVisible = isVisible
        }
        // The NativeAdView stays GONE from init until a session begins; the impression is logged
        // here only for custom template ads.
        pageView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            adItem.flintAd?.let {
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    FeedAdManager.logImpression(it.impressionValue, FeedAdManager.AdEvent2.IMPRESSION, it.impression_tracking_urls, it, pageView)
                }
            }
        }
        // For the facebook and native_adx sub types no session is created here.
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            initVerification()
        }
        adItem.dfpNativeCustomTemplateAd?.let {
            // gamOmStarted is set before measurement starts, so it stays true even when starting
            // throws.
            if (it.customFormatId != null && it.customFormatId != "11863818") {
                try {
                    adItem.flintAd?.gamOmStarted = true
                    it.displayOpenMeasurement?.also { omSdk ->
                        omSdk.setView(rootView)
                        omSdk.start()
                    }
                } catch (e: Exception) {
                    // The failure is logged with each asset name and text joined by "-" plus the
                    // format id, and binding goes on.
                    CrashlyticsLogger.logException(
                        e,
                        it.availableAssetNames?.joinToString("-") { key ->
                            ("$key : " + it.getText(key))
                        } + " - " + it.customFormatId
                    )
                }
            }
        }
    }

    override fun setTopOffset(offset: Int): Boolean = false

    private fun initVerification() {
        adItem.flintAd?.let {
            val scripts = it.vendor_verification_scripts
            // Without scripts, omSession keeps whatever value it already had.
            if (scripts != null) {
                omSession = NativeAdSession.create(
                    pageView,
                    context,
                    scripts,
                    false
                )
            }
        }
    }

    init {
        horizontalSpacing = context.resources.getDimensionPixelSize(R.dimen.item_space)
        overflowSpacing = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)
        pageView = NativeAdItemView.create(
            context = context,
            shouldHandleVideoPlayAndPause = true
        ).also {
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Padding goes on whichever view becomes the root: the page view alone, or its
            // NativeAdView wrapper.
            if (!isDfpUnifiedNativeAd) {
                it.setPadding(horizontalSpacing, horizontalSpacing, horizontalSpacing, overflowSpacing)
            }
        }
        nativeAdView = if (isDfpUnifiedNativeAd) {
            pageView.wrapInNativeAdView().also {
                it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                it.setPadding(horizontalSpacing, horizontalSpacing, horizontalSpacing, overflowSpacing)
                it.visibility = View.GONE
            }
        } else {
            null
        }
        rootView = nativeAdView ?: pageView
    }
}
