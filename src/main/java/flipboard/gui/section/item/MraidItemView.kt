/*
 * Hosts one ad whose HTML creative is rendered by an MraidView inside a padded item cell, with an
 * optional report button at the bottom end. bind connects the MRAID native callbacks (browser,
 * dial, SMS, video, loaded, expand, close) to click tracking, metrics and activity launches, and
 * then loads the script. bind runs only once per view because isBound is never reset. onMeasure
 * scales the creative down to fit the cell, or fills the cell for a 1x1 size, and stores the
 * scaled size for onLayout to center it. The impression session is created after load, started in
 * logImpression and released on detach once the impression has been logged.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import ads.AdHelper
import app.ads.WebAdSession
import app.ads2.AdVisibilityTracker
import app.ads2.ActionTracker
import app.ads2.IntentLauncher
import app.ads2.formatFlipboardAndroidUserAgent
import app.util.AgentInfoHolder
import app.util2.AndroidUtils

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardApp
import flipboard.service.Section

import flipboard.gui.CarouselPage

/**
 * Displays an MRAID view.
 */
class MraidItemView(context: Context) : MarginLayout(context), FeedItemView,
    CarouselPage, AdVisibilityTracker.Listener {
    /**
     * Vertical padding that init applies above and below the ad; bind drops it to zero for 1x1
     * ads.
     */
    private val itemSpaceOverflow: Int by ViewBindings.lazyDimensionPixelSizeFromView(
        this,
        R.dimen.item_space_overflow
    )

    /**
     * Comes from the inflated item_mraid_ad layout; when the item has a size, bind writes that
     * size in pixels into its layoutParams, which onMeasure then reads.
     */
    private val mraidView: MraidView by ViewBindings.findViewView(this, R.id.mraid_container)

    /**
     * Set only in bind; getItem, logImpression, onDetachedFromWindow and the native-action
     * handlers all read it, so they rely on bind having run with a non-null item.
     */
    private lateinit var contentItem: FeedItem
    /**
     * True only when the item's size is exactly 1x1; onMeasure then gives the ad the whole area
     * instead of scaling it.
     */
    private var isPixelSized = false
    /**
     * Scaled ad size computed in onMeasure and read by onLayout for centering; it is separate from
     * the size passed to setMeasuredDimension.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * Selects a black rather than white overflow tint, and makes bind paint the theme's default
     * background.
     */
    private var isLightBackground = false
    /**
     * Makes bind one-shot, so the script is loaded and the callbacks are registered once per view.
     */
    private var isBound = false

    /**
     * Invoked from the MRAID loaded callback after any impression session has been requested.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Read once at construction; decides whether the overflow button is added and shown.
     */
    private val showOverflowButton = AdHelper.isAdReportButtonEnabled
    /**
     * Created only for ads flagged opensdk_preembedded, after the web view reports it has loaded.
     */
    private var impressionTracker: WebAdSession? = null
    private val adVisibilityHelper = AdVisibilityTracker(this)

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Forwards the state to the visibility tracker and returns the requested state as the result.
     */
    override fun setActive(active: Boolean): Boolean {
        adVisibilityHelper.isActive = active
        return active
    }

    override fun onPlaybackPosition(positionMs: Long) {
    }

    /**
     * Works before or after bind: bind reapplies the tint from the stored flag, and only bind
     * applies the background.
     */
    fun setLightBackground(isLightBackground: Boolean) {
        val overflowButtonColor = AndroidUtils.getColorById(
            context,
            if (isLightBackground) R.color.black else R.color.white
        )
        AndroidUtils.setImageTint(overflowButton, overflowButtonColor)
        this.isLightBackground = isLightBackground
    }

    /**
     * Created in code and added as a child only when showOverflowButton is true; it always exists,
     * so the tinting and listener setup in bind run either way.
     */
    private val overflowButton: ImageView = ImageView(context)

    init {
        // Inflating first makes mraid_container available to the lazy mraidView lookup.
        inflate(context, R.layout.item_mraid_ad, this)

        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)

        if (showOverflowButton) {
            overflowButton.setImageResource(R.drawable.ic_more_vert)
            overflowButton.layoutParams = MarginLayoutParams(
                MarginLayoutParams.WRAP_CONTENT,
                MarginLayoutParams.WRAP_CONTENT
            )
            val overflowMenuPadding = resources.getDimensionPixelSize(R.dimen.spacing_8)
            overflowButton.setPadding(
                overflowMenuPadding,
                overflowMenuPadding,
                overflowMenuPadding,
                overflowMenuPadding
            )
            addView(overflowButton)
        }
        overflowButton.visibility = if (showOverflowButton) View.VISIBLE else View.GONE
    }

    override fun getItem(): FeedItem? = contentItem

    override fun getView(): MraidItemView = this

    fun destroy() {
        mraidView.destroy()
    }

    /**
     * Returns early when already bound or when the item is null; a null item leaves isBound false,
     * so a later call can still bind.
     */
    override fun bind(baseSection: Section?, section: Section?, feedItem: FeedItem?) {
        if (isBound) {
            return
        }

        if (feedItem == null) {
            return
        }

        contentItem = feedItem

        if (isLightBackground) {
            setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
        }

        // The size is converted from dp to pixels using the hosting activity; without a size, the
        // layout params and isPixelSized stay as they were.
        contentItem.size?.let { adSize ->
            isPixelSized = adSize.width == 1 && adSize.height == 1

            val containerLayoutParams = mraidView.layoutParams
            containerLayoutParams.width =
                AgentInfoHolder.dpToPx(adSize.width, ActionTracker.getActivity(this))
            containerLayoutParams.height =
                AgentInfoHolder.dpToPx(adSize.height, ActionTracker.getActivity(this))
        }

        // Removes the padding so a 1x1 ad can fill the whole cell.
        if (isPixelSized) {
            setPadding(0, 0, 0, 0)
        }
        val userAgentFormatter: (String) -> String = ::formatFlipboardAndroidUserAgent
        mraidView.setUserAgentFormatter(userAgentFormatter)

        // Only TEL and SMS are declared; the browser and video handlers are registered regardless.
        // Each handler reports click tracking before opening its target.
        mraidView.setSupportedFeatures(setOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
            reportClickTracking()
            val activity = ActionTracker.getActivity(this)
            FeedAdManager.openAdLink(
                activity,
                section,
                contentItem.flintAd,
                url
            )
        }
        mraidView.setMraidNativeFeatureCallTel { url: String ->
            reportClickTracking()
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ActionTracker.getActivity(this).startActivity(callIntent)
        }
        mraidView.setMraidNativeFeatureSendSms { url: String ->
            reportClickTracking()
            val sendSmsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ActionTracker.getActivity(this).startActivity(sendSmsIntent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { uri: String ->
            reportClickTracking()
            // Wraps the URI in a new video FeedItem, with the URI as both id and source, so the
            // normal item opener can play it.
            val item = FeedItem()
            item.id = uri
            item.sourceURL = uri
            item.type = "video"
            item.dateCreated = System.currentTimeMillis()
            IntentLauncher.openItem(
                ActionTracker.getActivity(this),
                item,
                "layout"
            )
        }

        // One instance per bind, so the listener added on expand is the same one removed on close.
        val onBackPressedListener = FlipboardActivity.BackPressedListener { handleBack(this) }
        // The session is built on the UI thread because it wraps the web view; onMraidViewLoaded
        // is called after the session is requested.
        mraidView.setMraidViewLoaded {
            val flintAd = contentItem.flintAd
            if (flintAd != null) {
                if (flintAd.opensdk_preembedded) {
                    FlipboardApp.getInstance().runOnUiThread {
                        impressionTracker = WebAdSession.create(getMraidViewFor(this).webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        // Expanding logs tap_to_expand and registers the Back listener, so Back closes the
        // expanded ad via handleBack.
        mraidView.setMraidViewExpanded {
            FeedAdManager.logAdMetricFlag(
                getContentItemOf(this).metricValues?.tap_to_expand,
                getContentItemOf(this).flintAd, true, false
            )
            ActionTracker.getActivity(this).addOnBackPressedListener(onBackPressedListener)
        }
        mraidView.setMraidViewClosed {
            FeedAdManager.logAdMetricFlag(
                getContentItemOf(this).metricValues?.collapse,
                getContentItemOf(this).flintAd, true, false
            )
            ActionTracker.getActivity(this).removeOnBackPressedListener(onBackPressedListener)
        }

        // Called after every callback is registered, so they are in place when the creative
        // starts.
        mraidView.loadHtml(
            contentItem.script ?: "",
            contentItem.flintAd?.opensdk_preembedded ?: false
        )
        // Only the first successful bind reaches this point, so the report button tint and
        // listener below are applied once.
        isBound = true

        val overflowButtonIconColor = AndroidUtils.getColorById(
            context,
            if (isLightBackground) R.color.black else R.color.white
        )
        AndroidUtils.setImageTint(overflowButton, overflowButtonIconColor)
        overflowButton.setOnClickListener { v ->
            AdHelper.showReportDialog(
                ActionTracker.getActivity(this),
                section,
                feedItem,
                this@MraidItemView
            )
        }
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Closes any existing session on every call; only while the ad's impression is not yet logged
     * does it log the impression and call start.
     */
    override fun logImpression() {
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            impressionTracker?.close()
            if (!flintAd.impressionLogged) {
                FeedAdManager.logImpression(
                    flintAd.impressionValue,
                    FeedAdManager.AdEvent2.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    flintAd,
                    this@MraidItemView
                )
                impressionTracker?.start()
            }
        }
    }

    /**
     * Releases and clears the session only after the impression is logged; otherwise the session
     * survives detach.
     */
    override fun onDetachedFromWindow() {
        val flintAd = contentItem.flintAd
        if (flintAd != null && flintAd.impressionLogged) {
            impressionTracker?.release()
            impressionTracker = null
        }
        super.onDetachedFromWindow()
    }

    /**
     * Example: left 0, right 1080, no horizontal padding and a measured width of 480 give
     * usableWidth 1080 and mraidLeft (1080 - 480) / 2 = 300. With 24 px vertical padding, a 600 px
     * height and a measured height of 400: usableHeight 576, mraidTop 24 + (576 - 24 - 400) / 2 =
     * 100.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingStart = paddingLeft
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val paddingEnd = paddingRight
        val usableHeight = bottom - top - paddingBottom
        val usableWidth = right - left - paddingEnd

        val mraidLeft = paddingStart + (usableWidth - paddingStart - measuredWidth) / 2
        val mraidTop = paddingTop + (usableHeight - paddingTop - measuredHeight) / 2
        MarginLayout.layoutAtTop(
            mraidView,
            mraidTop,
            mraidLeft,
            usableWidth,
            Gravity.START
        )
        // The button uses the same usable bounds, pinned to the bottom and aligned to the end.
        MarginLayout.layoutAtBottom(
            overflowButton,
            usableHeight,
            paddingStart,
            usableWidth,
            Gravity.END
        )
    }

    /**
     * Always reports the full spec sizes for this view, whatever size the ad ends up.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        if (isPixelSized) {
            // a 1x1 ad fills the entire area
            measuredWidth = maxWidth
            measuredHeight = maxHeight
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        } else {
            // scale to fit to the item view
            val usableWidth = maxWidth - paddingLeft - paddingRight
            val usableHeight = maxHeight - paddingTop - paddingBottom

            val mraidLp = mraidView.layoutParams
            val mraidWidth = mraidLp.width
            val mraidHeight = mraidLp.height

            // Example: usable 1000x400 with a 600x500 ad gives a horizontal scale of 1.667 and a
            // vertical scale of 0.8.
            val horizontalScale = usableWidth.toFloat() / mraidWidth
            val verticalScale = usableHeight.toFloat() / mraidHeight

            // The width-based scale is used only for landscape ads whose height still fits after
            // width scaling. For 600x500, 500 × 1.667 = 833 exceeds 400, so 0.8 is used, giving
            // 480x400. The cap at 1 means ads shrink but never grow.
            val scale = if (mraidWidth > mraidHeight && usableHeight.toFloat() > mraidHeight * horizontalScale) {
                horizontalScale
            } else {
                verticalScale
            }.coerceAtMost(1f)
            mraidView.scaleX = scale
            mraidView.scaleY = scale

            measuredWidth = (scale * mraidWidth).toInt()
            measuredHeight = (scale * mraidHeight).toInt()

            // Scale pivots on the view center by default, so shifting by half the size difference
            // moves the scaled content back to the layout origin: (480 - 600) / 2 = -60.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f
            // The child is measured at its unscaled size; only its drawing is shrunk.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
        }

        measureChildView(overflowButton, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * Runs at the start of every native-action handler, so each user-triggered action reports one
     * ad click with the item's tracking URLs.
     */
    private fun reportClickTracking() {
        val clickTracking = contentItem.clickTrackingUrls
        val ad = contentItem.flintAd
        FeedAdManager.performAdClick(
            clickTracking,
            ad,
            contentItem.dfpNativeCustomTemplateAd,
            "celtraTag"
        )
    }

    companion object {
        private fun getContentItemOf(mraidItemView: MraidItemView) = mraidItemView.contentItem

        private fun getMraidViewFor(mraidItemView: MraidItemView) = mraidItemView.mraidView

        /**
         * Closes the MRAID bridge, which ends the expanded state, and returns true so the Back
         * press is reported as handled.
         */
        private fun handleBack(mraidItemView: MraidItemView) : Boolean {
            mraidItemView.mraidView.closeBridge()
            return true
        }
    }
}
