/*
 * Shows one ad from an AdPackageItem in a constructed native ad view. When the ad comes through
 * DFP, the Factory wraps that view in a Google Mobile Ads NativeAdView. The wrapper then becomes
 * the holder's root and receives the unified native ad; otherwise the constructed view is the
 * root. bind also hooks the view's session start and end callbacks up to
 * SectionPageView.AdListener2.
 */
package feed.cards

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.service.Section

class NativeAdItemViewHolder private constructor(
    private val constructedNativeAdItemView: NativeAdItemView,
    private val nativeAdView: NativeAdView?,
    private val adEventHandler: SectionPageView.AdListener2
) : FeedViewHolder(nativeAdView ?: constructedNativeAdItemView) {

    override fun bind(packageItem: ListItem, section: Section) {
        val ad = (packageItem as AdPackageItem<*>).adHolder.ad
        val item = ad.item
        // An ad whose item has no refersTo is its own content item.
        val refersTo = item.refersTo ?: item

        item.dfpUnifiedNativeAd?.let {
            // Only DFP-built holders have a wrapper, so in the non-DFP case a unified native ad on
            // the item is ignored.
            nativeAdView?.setNativeAd(it)
        }

        adEventHandler.onAdShown(ad, itemView)

        constructedNativeAdItemView.bind(item, section)

        // Clicks are only handled here when there is no native ad view and the ad is not a custom template ad.
        if (nativeAdView == null && !refersTo.isDfpCustomTemplateAd) {
            // The listener is set on this path and cleared otherwise, so a view reused for a later
            // ad does not keep the earlier listener.
            constructedNativeAdItemView.setOnClickListener { onAdClick(ad, it) }
        } else if (nativeAdView == null) {
            constructedNativeAdItemView.setOnClickListener(null)
        }

        constructedNativeAdItemView.onSessionBegun = { adEventHandler.onAdImpression(ad) }

        constructedNativeAdItemView.onSessionEnded = { adEventHandler.onAdSessionEnded(ad) }
    }

    private fun onAdClick(ad: Ad, view: View) {
        adEventHandler.onAdClicked(ad, view)
    }

    companion object Factory {

        fun create(
            parent: ViewGroup,
            adEventHandler: SectionPageView.AdListener2,
            isDfp: Boolean,
            maxHeight: Int?
        ): NativeAdItemViewHolder {

            val context = parent.context

            // Used for the left, right and bottom padding; lineSpacing below is used only for the
            // top.
            val nglNativeAdPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            val lineSpacing = context.resources.getDimensionPixelSize(R.dimen.spacing_12)

            val itemView = NativeAdItemView.create(
                context = context,
                layoutResId = R.layout.constructed_native_ad_item_ngl,
                shouldHandleVideoPlayAndPause = true,
                maxHeight = maxHeight
            )

            // Padding goes on whichever view is outermost, the bare item view here or the wrapper
            // below, so it is never applied twice.
            if (!isDfp) {
                itemView.setPadding(
                    nglNativeAdPadding,
                    lineSpacing,
                    nglNativeAdPadding,
                    nglNativeAdPadding
                )
            }

            val nativeAdView = if (isDfp) {
                itemView.wrapInNativeAdView().apply {
                    setPadding(
                        nglNativeAdPadding,
                        lineSpacing,
                        nglNativeAdPadding,
                        nglNativeAdPadding
                    )
                }
            } else null

            return NativeAdItemViewHolder(itemView, nativeAdView, adEventHandler)
        }
    }
}
