/*
 * Opens a tapped feed item from a section. openItem first lets a Post try the custom tab helper
 * when the header package setting is on, and otherwise hands off to dispatchItem. dispatchItem
 * unwraps native ads and logs their click, then picks a destination by item type: a section link,
 * an album, a comment screen, a video player or an item detail activity. Detail launches end in
 * startItemIntent, which registers the item with the section and starts it for result.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View

import app.ads2.IntentLauncher
import app.ads2.VideoIntentFactory
import customtabs.CustomTabHelper
import app.feed.AlbumItem
import feed.ExpandableItem
import app.feed.FeedItem2
import app.feed.NativeAd2
import app.feed.Post
import app.feed.SelreDexItem
import app.feed.SectionItem
import app.feed.SimplePost
import app.feed.StatusItem
import app.feed.Video
import settings.HeaderPackageItem
import app.usage.UsageEventFactory

import flipboard.activities.FlipboardActivity as AppActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.util.SocialHelper

object SectionItemLauncher {

fun openItem(
    item: FeedItem2<FeedItem>,
    section: Section,
    positionInRoundUpCarousel: Int? = null,
    activity: AppActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean = false,
    isItemPromoted: Boolean = false
) {
    // Thanks to short-circuiting, tryOpenPost runs only for a Post with the setting on, and a null
    // carousel position is passed as -1; dispatching happens unless tryOpenPost returns true.
    if (!(item is Post && HeaderPackageItem.isEnabled() && CustomTabHelper.instance.tryOpenPost(activity, section, item, navFrom, positionInRoundUpCarousel
                ?: -1, isItemPromoted))
    ) {
        dispatchItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromoted)
    }
}

private fun dispatchItem(
    item: FeedItem2<FeedItem>,
    section: Section,
    positionInRoundUpCarousel: Int?,
    activity: AppActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean,
    isItemPromoted: Boolean
) {
    var newItem: FeedItem2<FeedItem> = item
    var flintAd: Ad? = null

    // A native ad is unwrapped only when its flintAd is an Ad: the click is logged, then either
    // the ad's click URL is opened and the method returns, or the wrapped item replaces newItem so
    // the type checks below see the ad's content.
    if (newItem is NativeAd2<*, *>) {
        val nativeAd = newItem as NativeAd2<*, *>
        val ad = nativeAd.flintAd
        if (ad is Ad) {
            flintAd = ad
            FeedAdManager.logAdClick(nativeAd.clickTrackingUrls, flintAd)
            // With deeplink_clicks set, nothing else runs: no item detail is started and
            // isItemPromotedOrAd is never used.
            if (!flintAd.deeplink_clicks.isNullOrEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nativeAd.clickUrl)))
                return
            }
            @Suppress("UNCHECKED_CAST")
            newItem = (item as NativeAd2<FeedItem, *>).item
        }
    }

    // If flintAd != null - this item opened from ad
    val isItemPromotedOrAd = isItemPromoted || flintAd != null
    // Branches are checked top to bottom, so a SelreDexItem is ignored even if it also matches
    // a later type.
    when (newItem) {
        is SelreDexItem -> {
            // Nothing to open for a section cover item
        }
        is SectionItem -> {
            // Only the value "layout" is renamed; any other navFrom, for example "search", is
            // passed through unchanged.
            val nav = if (navFrom == "layout") "section_item" else navFrom
            SectionLauncher.launchSectionLink(
                SectionLauncher.factory.fromSectionLink(
                    (newItem as SectionItem).sectionLink,
                    flintAd,
                    section
                ),
                activity,
                nav,
                section.remoteId,
                newItem.subtitle
            )
        }
        is AlbumItem<*> -> {
            SocialHelper.openItem(item.value, activity, "item-album")
        }
        is StatusItem -> {
            SectionActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(activity, section, "layout_item"),
                CommentOptions.ItemCommentOptions(item.value, showKeyboard = true)
            )
        }
        else -> {
            // On tablets, non-video items skip launchItemActivity, so they get neither the
            // preselection extras nor the roundup usage event; videos take the video branch on
            // every device.
            if (AppManager.instance.isTablet && newItem !is Video) {
                val intent = IntentLauncher.buildDetailIntent(activity, item.subtitle, section.remoteId, navFrom, openSocialCard)
                startItemIntent(intent!!, item, flintAd, section, positionInRoundUpCarousel, activity, viewToAnimateFrom, isItemPromotedOrAd)
            } else if (newItem is Video) {
                // The link is the primary section link's remoteId only when the section's meta has
                // videoIcon off; with videoIcon on or no primary link it is null.
                val videoLink: String? = item.primarySectionLink?.takeIf { !section.meta.videoIcon }?.remoteId

                VideoIntentFactory.launchVideo(activity, section.remoteId, videoLink, item.value.idString,
                    item.value, item.value.videoUrl, navFrom, true, false)
            } else {
                if (newItem is SimplePost) {
                    // Only SimplePost items submit the story roundup enter event, always with 0 as
                    // the last argument.
                    UsageEventFactory.submitStoryRoundupEnter(section, item.value, 0)
                }
                launchItemActivity(activity, section, item, flintAd, positionInRoundUpCarousel, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromotedOrAd)
            }
        }
    }
}

/**
 * Builds the item detail intent and starts it
 */
private fun launchItemActivity(
    flipboardActivity: AppActivity,
    section: Section,
    item: FeedItem2<FeedItem>,
    flintAd: Ad?,
    positionInRoundUpCarousel: Int?,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String, openSocialCard: Boolean,
    isItemPromoted: Boolean
) {
    val intent = IntentLauncher.buildDetailIntent(flipboardActivity, item.subtitle, section.remoteId, navFrom, openSocialCard)
    // Preselected launches add two extras: the activity's launchedByAppActivity value and
    // opened_from_seneca set to true.
    if (wasPreselected) {
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    startItemIntent(intent!!, item, flintAd, section, positionInRoundUpCarousel, flipboardActivity, viewToAnimateFrom, isItemPromoted)
}

/**
 * Starts item intent
 */
private fun startItemIntent(
    intent: Intent,
    item: FeedItem2<FeedItem>,
    flintAd: Ad?,
    section: Section,
    positionInRoundUpCarousel: Int?,
    activity: AppActivity,
    view: View?,
    isItemPromoted: Boolean
) {
    intent.putExtra("extra_item_promoted", isItemPromoted)
    // The carousel position is added only when known, so a null position leaves the extra absent
    // rather than storing a default.
    if (positionInRoundUpCarousel != null) {
        intent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
    }

    // Make the item known to the section if it isn't there yet
    if (section.findItemInAll(item.subtitle) == null) {
        section.addKnownItems(listOf(item.value))
    }
    // Both start paths use request code 20034; the scale-up animation starts from the view's own
    // bounds, origin 0,0 with its full width and height.
    if (AppManager.instance.isTablet && view != null) {
        // Use scale up animation to transition from the tapped view
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        IntentLauncher.startItemForResultWithOptions(activity, item.value, section, intent, 20034, options.toBundle())
    } else {
        IntentLauncher.startItemForResult(activity, item.value, section, intent, 20034)
        // Outside the tablet-with-view path, an expandable item fades in and, when it has a
        // tap-to-expand metric, logs it with flintAd, which is null for items not opened from an
        // ad.
        if (item is ExpandableItem) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
            item.tapToExpandLabel?.tapToExpand?.also {
                FeedAdManager.logAdMetricFlag(it, flintAd, true, false)
            }
        }
    }
}
}
