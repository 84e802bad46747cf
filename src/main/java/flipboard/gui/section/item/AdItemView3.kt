/*
 * Shows a Google Ad Manager banner as a feed item, with an optional overflow button that opens an
 * ad report dialog. publisherAdView is lateinit and never assigned here, so a caller sets it
 * before bind, setActive, measuring or layout run. bind then adds the ad view once and records the
 * FeedItem that the tracking calls read. onMeasure sizes the ad from its AdSize, or from the
 * parent's spec when fullBleed, and onLayout centres it with the button at the bottom end.
 * setActive resumes or pauses the ad, and destroyAd releases it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import common.AdVisibilityHelper
import app.util.AgentInfoHolder
import app.util2.AndroidUtils
import ads.AdHelper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.CarouselPage

class AdItemView3(context: Context) : MarginLayout(context), FeedItemView,
        CarouselPage, AdVisibilityHelper.Listener {

    /**
     * Set by bind from the item's isMraidFullBleed; makes onMeasure fill the parent's spec and
     * isFullWidth report true.
     */
    var fullBleed = false
    private var initialized: Boolean = false
    /**
     * When true at attach time the view starts hidden; setActive(true) makes it visible again.
     */
    var flipping = false
    private val adVisibilityHelper = AdVisibilityHelper(this)
    lateinit var publisherAdView: AdManagerAdView
    private val overflowButton = ImageView(context)
    /**
     * Read once per view; decides both whether init builds the button and whether
     * onAttachedToWindow shows it.
     */
    private val showOverflow = AdHelper.isAdReportButtonEnabled
    /**
     * Last ad size in pixels chosen by onMeasure; comparing against it keeps setAdSizes from
     * running again when the size has not changed.
     */
    private var measuredHeight = 0
    private var measuredWidth = 0
    /**
     * lateinit: trackViewed, trackImpression and getItem throw until bind has run with a non-null
     * item.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Passed as the last argument when the viewed metric is logged.
     */
    var fromBriefing = false

    init {
        val margin = resources.getDimensionPixelSize(R.dimen.spacing_8)
        val activity = FlipboardManager.instance.currentActivity
        // The tint is white only when a current activity exists and is in night mode; otherwise,
        // including when no activity is current, it is black.
        val tint = if (activity != null &&
            AndroidUtils.isInNightMode(activity)
        ) {
            R.color.white
        } else {
            R.color.black
        }
        if (showOverflow) {
            overflowButton.setImageResource(R.drawable.ic_more_vert)
            overflowButton.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            overflowButton.setPadding(
                margin,
                margin,
                margin,
                margin
            )
            AndroidUtils.setImageTint(overflowButton, AndroidUtils.getColorById(context, tint))
            addView(overflowButton)
        }
    }

    private fun onOverflowClick(section: Section?, item: FeedItem?, view: View) {
        // Does nothing unless the parent's context is a FlipboardActivity and an item was bound;
        // the same activity check decides the button's visibility on attach.
        val flipboardActivity = (parent as? View)?.context as? FlipboardActivity ?: return
        AdHelper.showReportDialog(flipboardActivity, section, item ?: return, this)
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        // The visibility helper gets every change first; then the ad view is resumed when active
        // and paused otherwise, and the flag is returned unchanged.
        adVisibilityHelper.setActive(active)
        if (active) {
            // Undoes the GONE set on attach while flipping.
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    /**
     * Logs the viewed metric with the elapsed time only when the item carries one; otherwise it
     * returns Unit without logging.
     */
    override fun trackViewed(viewTime: Long) = feedItem.adMetricValues?.viewed?.let {
        FeedAdManager.logAdMetricWithCount(it, viewTime, null, null, fromBriefing)
    } ?: Unit

    override fun getItem() = feedItem

    final override fun getView() = this

    override fun bind(
        parentSection: Section?,
        section: Section?,
        item: FeedItem?
    ) {
        // Binding is one-shot: a second call, or a null item, leaves the view as it is, so the
        // view keeps its first item and ad.
        if (initialized) return
        if (item == null) return
        feedItem = item
        fullBleed = item.isMraidFullBleed
        val margin = resources.getDimensionPixelSize(R.dimen.spacing_10)
        // AdSize height is in dp, and a missing size gives zero height; it is converted to pixels
        // for the layout params, with spacing_10 above and below.
        val height = publisherAdView.adSize?.height?.toFloat() ?: 0f
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            AgentInfoHolder.dpToPx(height, context)
        )
        lp.setMargins(lp.leftMargin, margin, lp.rightMargin, margin)
        publisherAdView.layoutParams = lp
        addView(publisherAdView)
        // The listener captures this bind's section and item.
        overflowButton.setOnClickListener { onOverflowClick(section, item, it) }
        initialized = true
    }

    override fun isFullWidth() = fullBleed

    override fun trackImpression() {
        // No impression is logged for items without a flint ad.
        val ad = feedItem.flintAd ?: return
        FeedAdManager.logImpression(
            ad.impressionValue, FeedAdManager.AdEvent2.IMPRESSION,
            ad.impression_tracking_urls,
            ad,
            null
        )
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        val flipboardActivity = (parent as? View)?.context as? FlipboardActivity
        overflowButton.visibility = if (showOverflow && flipboardActivity != null)
            View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val l = paddingLeft
        val t = paddingTop
        // r and b are the content edges measured from this view's own origin.
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom
        // The ad is centred in the content box: with no padding, a 1080 px wide view and an ad 640
        // px wide outside, the left offset is (1080 - 640) / 2 = 220.
        HELPER.layoutAtTop(
            publisherAdView,
            t + (b - t - HELPER.outerHeight(publisherAdView)) / 2,
            (r - l - HELPER.outerWidth(publisherAdView)) / 2, r,
            Gravity.START
        )
        HELPER.layoutAtBottom(overflowButton, b, l, r, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = publisherAdView.adSize?.width?.toFloat() ?: 0f
        val height = publisherAdView.adSize?.height?.toFloat() ?: 0f
        // Full-bleed ads take the exact spec size in pixels; other ads take their AdSize converted
        // from dp.
        val promoWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec)
        else AgentInfoHolder.dpToPx(width, context)
        val promoHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec)
        else AgentInfoHolder.dpToPx(height, context)
        // Only a size change updates the cache, and for full-bleed ads it also re-requests the ad
        // size converted back to dp, so repeated measure passes at the same size leave the ad
        // alone.
        if (promoWidth != measuredWidth || promoHeight != measuredHeight) {
            measuredWidth = promoWidth
            measuredHeight = promoHeight
            if (fullBleed) {
                publisherAdView.setAdSizes(
                        AdSize(
                                AgentInfoHolder.pxToDp(measuredWidth, context),
                                AgentInfoHolder.pxToDp(measuredHeight, context)
                        )
                )
            }
        }
        // The ad is always measured to exactly the cached size.
        publisherAdView.measure(
            MeasureSpec.makeMeasureSpec(
                measuredWidth,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                measuredHeight,
                MeasureSpec.EXACTLY
            )
        )
        // This local shadows the cached field: it takes the given height, or the ad's outer height
        // plus padding when the parent leaves the height unspecified.
        var measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measuredHeight = paddingTop + HELPER.outerHeight(publisherAdView) + paddingBottom
        }
        measureChildView(overflowButton, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    fun destroyAd() {
        publisherAdView.destroy()
    }
}
