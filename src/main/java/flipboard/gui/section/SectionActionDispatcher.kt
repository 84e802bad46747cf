/*
 * Maps item action buttons onto the screens and requests they open: comments, likes, flips, share
 * sheets and boosts. createActionHandler builds one closure that reads fresh data from the
 * supplied providers on each tap and routes to a dispatch method; those methods may also be called
 * directly. Most of them return without effect when the navigation args carry no section or the
 * options are not the item variant. The boost path is the one network call; it subscribes on the
 * I/O thread and observes on the main thread.
 */
package flipboard.gui.section

import android.content.Context
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidSectionLink
import comments.CommentLauncher
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardApp
import flipboard.util.SocialHelper
import rxutil.EmptyObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

object SectionActionDispatcher {


    /**
     * Providers are called only inside the branch taken, so each tap reads current state and info
     * for other actions is never built.
     */
    fun createActionHandler(provideContext: () -> SectionNavigationArgs,
                            provideLikeInfo: () -> ItemViewParams,
                            provideCommentInfo: () -> CommentOptions,
                            provideFlipInfo: () -> SectionItemRequest,
                            provideShareInfo: () -> SheetOptions,
                            provideExternalRepostInfo: () -> SectionItemRequest,
                            provideMastodonBoostInfo: () -> FeedItemHolder
                            ): (ActionType, Boolean) -> Unit {
        return { actionType, isLongClick ->
            when (actionType) {
                // A long press on like opens the likes list, using the comment info rather than
                // the like info; a short press toggles the like.
                ActionType.LIKE -> if (isLongClick) dispatchLikeAction(provideContext(), provideCommentInfo()) else dispatchLikeInfo(provideContext(), provideLikeInfo())
                ActionType.COMMENT -> dispatchCommentWithSocial(provideContext(), provideCommentInfo())
                // A long press on flip opens the list of flips through the comment info; a short
                // press starts a flip.
                ActionType.FLIP -> if (isLongClick) dispatchReplyAction(provideContext(), provideCommentInfo()) else dispatchFlipAction(provideContext(), provideFlipInfo())
                ActionType.SHARE -> dispatchShare(provideContext(), provideShareInfo())
                // External reposts reuse the flip flow with their own request.
                ActionType.EXTERNAL_REPOST -> dispatchFlipAction(provideContext(), provideExternalRepostInfo())
                ActionType.MASTODON_BOOST -> dispatchMastodonBoost(provideContext(), provideMastodonBoostInfo())
                else -> {
                    // Noop
                }
            }
        }
    }


    /**
     * Needs a section and item comment options; otherwise it returns without effect.
     */
    fun dispatchReplyAction(context: SectionNavigationArgs, replyInfo: CommentOptions) {
        val section = context.section ?: return
        if (replyInfo is CommentOptions.ItemCommentOptions) {
            CommentLauncher.openFlips(context.flipboardActivity, section, replyInfo.item, context.navFrom, replyInfo.isMagazineSectionComments)
        }
    }

    fun dispatchLikeAction(context: SectionNavigationArgs, likeActionInfo: CommentOptions) {
        val section = context.section ?: return
        if (likeActionInfo is CommentOptions.ItemCommentOptions) {
            CommentLauncher.openLikes(context.flipboardActivity, section, likeActionInfo.item, context.navFrom, likeActionInfo.isMagazineSectionComments)
        }
    }

    /**
     * Promoted status comes from the navigation args, while the tapped view and service come from
     * the like info.
     */
    fun dispatchLikeInfo(context: SectionNavigationArgs, likeInfo: ItemViewParams) {
        val section = context.section ?: return
        if (likeInfo is ItemViewParams.ItemViewItemParams) {
            SocialHelper.updateLike(context.flipboardActivity, section, likeInfo.item, context.navFrom, likeInfo.itemView, likeInfo.service, context.isPromotedItem)
        }
    }

    /**
     * Only the item variant with a section shows the overflow menu, anchored to its view.
     */
    @JvmStatic
    fun dispatchSectionAction(context: SectionNavigationArgs, item: ActionBarState) {
        if (item is ActionBarState.ItemActionBarState) {
            val section = context.section ?: return
            ItemOverflowMenu.showItemOverflow(context.flipboardActivity, item.anchorView, item.item, section, item.showLike, item.showFlip, item.showShare, context.isScrolling, context.isPromotedItem)
        }
    }

    /**
     * Unlike the others, this takes a plain Context and launches whatever launcher the factory
     * builds from the link.
     */
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLauncher.factory.fromSectionLink(link).launch(context, navFrom)
    }

    /**
     * Item options open the item share sheet, even when the section is null; section options show
     * the added-to-magazine sheet.
     */
    @JvmStatic
    fun dispatchShare(context: SectionNavigationArgs, sheetOptions: SheetOptions) {
        when (sheetOptions) {
            is SheetOptions.ItemSheetOptions -> SocialHelper.showShareSheet(context.flipboardActivity, sheetOptions.item, context.section, context.navFrom, sheetOptions.sheetTitleResId, sheetOptions.useTemporaryBackground, context.isPromotedItem)
            is SheetOptions.SectionSheetOptions -> SocialHelper.showAddedToMagazine(context.flipboardActivity, sheetOptions.section, context.navFrom, sheetOptions.sheetTitleResId)
        }
    }

    /**
     * The social-intent flag defaults to false for ordinary taps.
     */
    @JvmStatic
    fun dispatchCommentWithSocial(context: SectionNavigationArgs, commentInfo: CommentOptions, isSocialIntentWithCommentClicked: Boolean = false) {
        val section = context.section
        if (commentInfo is CommentOptions.ItemCommentOptions && section != null) {
            CommentLauncher.openComments(context.flipboardActivity, section, commentInfo.item, context.navFrom, commentInfo.showKeyboard, commentInfo.expandCaptionOnOpen, commentInfo.isMagazineSectionComments, isSocialIntentWithCommentClicked)
        }
    }

    fun dispatchMastodonBoost(context: SectionNavigationArgs, itemHolder: FeedItemHolder) {
        // Prefers the flip attribution item and falls back to the item itself; the share uses that
        // item's social activity id.
        val item: ItemFromServer = itemHolder.item.flipAttributionItem ?: itemHolder.item
        FlipboardApp.appCap().accountService.apiClient().share(item.socialActivityId)
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnComplete {
                    showPastTenseShareAlert(itemHolder, context)
                }.subscribeWith(EmptyObserver<Any>())
    }

    /**
     * A null title from the service's config, or the default config, means no toast.
     */
    private fun showPastTenseShareAlert(itemHolder: FeedItemHolder, context: SectionNavigationArgs) {
        val pastTenseShareAlertTitle = FlipboardApp.appCap()
                .getConfigServiceOrDefault(itemHolder.item.service)
                .pastTenseShareAlertTitle()
        if (pastTenseShareAlertTitle != null) {
            AndroidUtils.showShortToast(context.flipboardActivity, pastTenseShareAlertTitle)
        }
    }

    /**
     * Feed item targets fall back to "flipboard" without an external service id; URL targets wrap
     * the url as the source URL of a new post item.
     */
    @JvmStatic
    fun dispatchFlipAction(context: SectionNavigationArgs, flipActionInfo: SectionItemRequest) {
        when (flipActionInfo) {
            is SectionItemRequest.FeedItemTarget -> SocialHelper.openFlipItem(context.flipboardActivity, flipActionInfo.externalServiceId
                    ?: "flipboard", context.section, flipActionInfo.item, context.navFrom, flipActionInfo.topicName)
            is SectionItemRequest.SectionTarget -> SocialHelper.refreshSectionInfo(context.flipboardActivity, flipActionInfo.section, context.navFrom)
            is SectionItemRequest.UrlTarget -> SocialHelper.openFlipItem(context.flipboardActivity, "flipboard", context.section,
                    FeedItem("post").apply { sourceURL = flipActionInfo.url }, context.navFrom, flipActionInfo.topicName)
        }
    }
}
