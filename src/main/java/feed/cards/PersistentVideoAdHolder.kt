/*
 * Binds a persistent video ad view to the ad from an AdVastItem's slot. The factory builds the
 * view from the parent's context and a fixed layout.
 */
package feed.cards

import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.FeedAdManager
import flipboard.service.Section

/**
 * Persistent video ad
 */
class PersistentVideoAdHolder(private val persistentVideoAdView: PersistentVideoAdView,
                              private val adManager: FeedAdManager,
                              private val section: Section) : PackageItemViewHolder(persistentVideoAdView){

    override fun bind(packageItem: ListItem, section: Section) {
        val videoAdItem = packageItem as AdVastItem
        val ad = videoAdItem.adHolder.ad
        // This uses the section passed to bind, not the one given to the constructor. The !!
        // throws if the slot has no ad yet.
        persistentVideoAdView.bind(adManager, section, ad!!)
    }

    companion object Factory {
        fun create(parent: ViewGroup, adManager: FeedAdManager, section: Section): PersistentVideoAdHolder =
            PersistentVideoAdHolder(PersistentVideoAdView(parent.context, R.layout.persistent_video_ad_ngl), adManager, section)
    }
}
