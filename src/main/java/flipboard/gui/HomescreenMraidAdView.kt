/*
 * Shows an MRAID ad from a FeedItem in a padded, centered slot and reports its clicks, views,
 * impressions and expand or collapse events through FeedAdManager. setAd must run first: it stores
 * the item, sizes the ad view, wires every native-feature callback and loads the HTML, and the
 * layout and tracking methods read the item it stores. onMeasure works out a scaled ad size and
 * keeps it in measuredWidth and measuredHeight, and onLayout reads those fields to center the ad.
 * The visibility tracker calls back into trackImpression and trackViewed, which share the web-ad
 * session created once the page has loaded.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.ads.WebAdSession
import flipboard.gui.CarouselPage
import app.util.AgentInfoHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.FeedAdManager as AdMetrics
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import common.AdVisibilityHelper as VisibilityTracker
import app.ads2.formatFlipboardAndroidUserAgent
import app.ads2.getActivity
import app.ads2.VideoIntentFactory

class HomescreenMraidAdView(context: Context, private val maxHeight: Int?) : MarginLayout(context), CarouselPage, VisibilityTracker.Listener {
    private val mraidView: MraidView by ViewBindings.bindView(this, R.id.homescreen_mraid_ad_container)
    /**
     * Set only for pre-embedded ads once the page has loaded, and released and cleared in
     * trackViewed.
     */
    private var webViewHandle: WebAdSession? = null
    var onMraidViewLoaded: (() -> Unit)? = null
    private lateinit var contentItem: FeedItem
    private var isFixedSize = false
    /**
     * The ad's on-screen size after scaling, written by onMeasure and read by onLayout for
     * centering.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Makes setAd run once, so a later item can't replace the callbacks or reload the page.
     */
    private var isAdSet = false
    private val visibilityTracker = VisibilityTracker(this)
    lateinit var adManager: FeedAdManager

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        resources.getDimensionPixelSize(R.dimen.spacing_20).let { padTopAndBottom ->
            resources.getDimensionPixelSize(R.dimen.spacing_32).let { padLeftAndRight ->
                setPadding(padLeftAndRight, padTopAndBottom, padLeftAndRight, padTopAndBottom)
            }
        }
    }

    private fun reportCeltraClick() {
        // Every native feature callback below calls this before it acts, so clicks are tracked the
        // same way whatever the ad opens.
        AdMetrics.performAdClick(contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag")
    }

    fun pauseMraid() {
        mraidView.destroyWebView()
    }

    /**
     * Hands the flag to the visibility tracker and returns the same value.
     */
    override fun setActive(active: Boolean) = active.also { visibilityTracker.setActive(it) }

    override fun trackViewed(visibleTime: Long) {
        contentItem.adMetricValues?.viewed?.also { AdMetrics.logAdMetricWithCount(it, visibleTime, null, null, true) }
        // The session is no longer needed once the view is logged, so it is released here and
        // dropped.
        webViewHandle?.release()
        webViewHandle = null
    }

    override fun trackImpression() {
        // The session is closed before the impression event, and the same handle is then passed
        // along with the event.
        webViewHandle?.close()
        contentItem.flintAd?.apply {
            adManager.sendAdEvent(this, impression_tracking_urls, AdMetrics.AdEvent2.IMPRESSION, webViewHandle, this@HomescreenMraidAdView)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeftRight = paddingLeft to paddingRight
        val paddingTopBottom = paddingTop to paddingBottom
        val (allocatedHeight, allocatedWidth) = (b - t - paddingBottom) to (r - l - paddingRight)

        // Centers the scaled ad inside the padded area, which allocatedWidth and allocatedHeight
        // already shrink by the right and bottom padding.
        val x = paddingLeftRight.first + (allocatedWidth - paddingLeftRight.first - measuredWidth) / 2
        val y = paddingTopBottom.first + (allocatedHeight - paddingTopBottom.first - measuredHeight) / 2
        MarginLayout.HELPER.layoutChild(mraidView, y, x, allocatedWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When a maxHeight is given and the ad isn't fixed size, the height is capped AT_MOST
        // maxHeight whatever the parent asked for.
        val specWidthAndHeight = widthMeasureSpec to if (maxHeight == null || isFixedSize) heightMeasureSpec else MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        val availableWidthAndHeight = MeasureSpec.getSize(specWidthAndHeight.first) to MeasureSpec.getSize(specWidthAndHeight.second)
        var (width, height) = availableWidthAndHeight

        // Fixed size: the ad fills the available space
        if (isFixedSize) {
            measuredWidth = width
            measuredHeight = height
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            // Otherwise the ad content is scaled down to fit the available space
        } else {
            val adjustedWidth = width - paddingLeft - paddingRight
            val adjustedHeight = height - paddingTop - paddingBottom
            // These are the ad's pixel sizes that setAd wrote from the item's size.
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height

            // Scale to fit available space
            val widthScale = adjustedWidth.toFloat() / adWidth.toFloat()
            // Height decides the scale when the height is bounded and either the ad is no wider
            // than it is tall or scaling to the width would leave it too tall; the cap of 1 means
            // the ad never grows. Example: 300x250 space and a 320x480 ad gives 250/480 = 0.52, so
            // the ad shows at 166x250.
            val scaleFactor = Math.min(
                    if (MeasureSpec.getMode(specWidthAndHeight.second) != MeasureSpec.UNSPECIFIED &&
                            (adWidth <= adHeight || !(adjustedHeight.toFloat() > adHeight.toFloat() * widthScale))) {
                        adjustedHeight.toFloat() / adHeight.toFloat()
                    } else {
                        widthScale
                    },
                    1.0f)
            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor
            measuredWidth = (adWidth * scaleFactor).toInt()
            measuredHeight = (adHeight * scaleFactor).toInt()
            // The view keeps its full ad size and scales around its center pivot, so this shift
            // moves the shrunken image back to the view's top-left corner, e.g. (166 - 320) / 2 =
            // -77.
            mraidView.translationX = ((measuredWidth - adWidth) / 2f)
            mraidView.translationY = ((measuredHeight - adHeight) / 2f)
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
            )
            // The width stays as offered, but the height shrinks to the scaled ad plus padding.
            height = paddingTop + measuredHeight + paddingBottom
        }
        setMeasuredDimension(width, height)
    }

    fun setAd(feedItem: FeedItem?) {
        // Once an ad is set, later calls do nothing, and a null item is ignored as well.
        if (isAdSet)
            return
        if (feedItem == null)
            return
        contentItem = feedItem

        feedItem.size?.also {
            // A 1x1 size marks a fixed-size ad that fills its space with no padding, and the sizes
            // are turned into pixels for onMeasure.
            isFixedSize = it.width == 1 && it.height == 1
            mraidView.layoutParams.also { adParams ->
                adParams.width = AgentInfoHolder.toPixels(it.width, getActivity())
                adParams.height = AgentInfoHolder.toPixels(it.height, getActivity())
            }
        }
        if (isFixedSize)
            setPadding(0, 0, 0, 0)

        mraidView.setUserAgentFormatter { agent -> formatFlipboardAndroidUserAgent(agent) }

        mraidView.setSupportedFeatures(listOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS))

        // Feature listeners
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            reportCeltraClick()
            AdMetrics.openAdLink(getActivity(), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            reportCeltraClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            getActivity().startActivity(intent)
        }

        mraidView.setMraidNativeFeatureSendSms { number ->
            reportCeltraClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(number))
            getActivity().startActivity(intent)
        }

        mraidView.setMraidNativeFeaturePlayVideo { url ->
            reportCeltraClick()
            val videoItem = FeedItem().also { item ->
                item.id = url
                item.sourceURL = url
                item.type = "video"
                item.dateCreated = System.currentTimeMillis()
            }
            VideoIntentFactory.launchVideo(getActivity(), null, null, videoItem.id, videoItem, url, "layout", true, false)
        }

        mraidView.setMraidViewLoaded {
            val loadedItem = contentItem
            // Only pre-embedded ads get a web-ad session, created on the UI thread from the loaded
            // web view.
            if (loadedItem.flintAd?.opensdk_preembedded == true) {
                FlipboardManager.instance.apply {
                    runOnUiThread {
                        webViewHandle = WebAdSession.create(mraidView.webView)
                    }
                }
            }

            onMraidViewLoaded?.invoke()
        }

        // On back button to close ad
        val backPressListener = FlipboardActivity.OnBackPressedListener { ->
            mraidView.closeBridge()
            // Returning true lets the back press only close the expanded ad.
            true
        }
        mraidView.setMraidViewExpanded {
            AdMetrics.logAdMetricFlag(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)
            // The back listener is added while the ad is expanded and removed when it closes.
            getActivity().addOnBackPressedListener(backPressListener)
        }
        mraidView.setMraidViewClosed {
            AdMetrics.logAdMetricFlag(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)
            getActivity().removeOnBackPressedListener(backPressListener)
        }

        mraidView.let { mraidView ->
            val bridgeScript = feedItem.script ?: ""
            val mixedContentAllowed = feedItem.flintAd?.opensdk_preembedded ?: false
            mraidView.loadHtml(bridgeScript, mixedContentAllowed)
        }

        isAdSet = true
    }
}
