package customtabs

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.feed.Post
import app.usage.UsageEventFactory
import customtabs.CoreActionsBar.addActionItems
import customtabs.CoreActionsBar.attachCoreActions
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ActionStates
import flipboard.gui.section.ActionType
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.ItemViewParams
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.ServiceType
import flipboard.gui.section.SheetOptions
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens the articles of a feed in a Custom Tab of the device's browser, with the app's like,
 * comment, flip and share actions in the tab's bottom bar and menu. A tap there is handed to the
 * section's action dispatcher, as a tap on the item's action bar would be.
 */
class CustomTabHelper private constructor() {

    /**
     * Opens [post] of [section] in a Custom Tab; returns false when the post has no web address,
     * so the caller opens it in the app instead.
     */
    fun tryOpenPost(
        activity: FlipboardActivity,
        section: Section,
        post: Post<FeedItem>,
        navFrom: String,
        positionInRoundUpCarousel: Int,
        isItemPromoted: Boolean
    ): Boolean {
        val url = post.openUrl.ifBlank { post.sourceUrl }
        if (url.isBlank()) {
            return false
        }
        val item = post.value
        CustomTabsSessionHolder.bind(activity)

        val mode = ServiceType.fromServiceId(item.service ?: "flipboard")
        val states = ActionStates().apply {
            this.mode = mode
            like.active = item.isLiked
        }
        val args = SectionNavigationArgs(activity, section, navFrom, isItemPromoted)
        val builder = CustomTabsIntent.Builder(CustomTabsSessionHolder.session)
            .setShowTitle(true)
            .attachCoreActions(activity, states) { actionType -> onCoreAction(args, item, actionType) }
            .addActionItems(activity, item.service, mode)
        builder.build().launchUrl(activity, Uri.parse(url))

        UsageEventFactory.submitViewItem(item, section, navFrom, "custom_tab", null, positionInRoundUpCarousel, isItemPromoted)
        return true
    }

    private fun onCoreAction(args: SectionNavigationArgs, item: FeedItem, actionType: ActionType) {
        when (actionType) {
            ActionType.LIKE -> SectionActionDispatcher.dispatchLikeInfo(args, ItemViewParams.ItemViewItemParams(item, itemView = null))
            ActionType.COMMENT -> SectionActionDispatcher.dispatchCommentWithSocial(args, CommentOptions.ItemCommentOptions(item))
            ActionType.FLIP -> SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.FeedItemTarget(item))
            ActionType.SHARE -> SectionActionDispatcher.dispatchShare(args, SheetOptions.ItemSheetOptions(item))
            ActionType.EXTERNAL_REPOST -> SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.FeedItemTarget(item, item.service))
            ActionType.MASTODON_BOOST -> SectionActionDispatcher.dispatchMastodonBoost(args, FeedItemHolder(item))
        }
    }

    companion object {
        @JvmStatic
        val instance: CustomTabHelper by lazy { CustomTabHelper() }
    }
}
