/*
 * Hosts an ad view taken from an MraidAdCard inside a plain FrameLayout row. createContainer
 * builds the frame and its sizing, then bind moves the card's ad view into it on each bind. The
 * same ad view can be rebound to different holders, so bind first takes it away from whatever
 * parent it had.
 */
package feed.cards

import android.view.ViewGroup
import android.widget.FrameLayout
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.HomescreenMraidAdView
import flipboard.service.FeedAdManager
import flipboard.service.Section

class AdContainerCard(
    private val containerView: ViewGroup,
    private val adManager: FeedAdManager
) : PackageItemViewHolder(containerView) {
    /**
     * Casts the item to MraidAdCard, so any other ListItem type fails here with a
     * ClassCastException.
     */
    override fun bind(packageItem: ListItem, section: Section) {
        (packageItem as MraidAdCard).let {
            val adView = it.adHolder.adView
            if (adView is HomescreenMraidAdView) {
                adView.adManager = adManager
            }

            (adView.parent as? ViewGroup)?.removeView(adView)

            containerView.let {
                // Clears any ad left from an earlier bind so the frame holds exactly one child.
                it.removeAllViews()
                it.addView(adView)
            }
        }
    }

    companion object {
        fun createContainer(parent: ViewGroup, adManager: FeedAdManager, isFullPageAd: Boolean = false): AdContainerCard {
            val context = parent.context
            return AdContainerCard(
                FrameLayout(context).also {
                    // Full-page ads fill the parent's height; all others wrap their content.
                    it.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    it.setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
                },
                adManager
            )
        }
    }
}
