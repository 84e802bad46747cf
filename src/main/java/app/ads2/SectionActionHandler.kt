/*
 * Turns user gestures in one section's feed into navigation, share, comment, playback and menu
 * actions. Most public methods build a SectionNavigationArgs from the activity, the section and a
 * navigation-source string, then hand it to SectionActionDispatcher, a launcher or an actions
 * object. The optional SectionStateStore is updated before some actions so that tap counts and the
 * per-section enabled flag reflect the interaction. The nullable callbacks given at construction
 * let the host react to subsection picks and mute changes; when they are null, those actions do
 * nothing.
 */
package app.ads2

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import followers.FollowersSheetContent
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import app.ads2.ActionSheet
import app.ads2.IntentLauncher.openLikes
import app.ads2.IntentLauncher.openSection
import app.ads2.IntentLauncher.openSectionSettings
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ActionBarState
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.ItemViewParams
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.gui.section.SimilarStoriesInserter
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.BoardActions
import ads.LayoutActions
import ads.MagazineActions
import app.feed.FeedItem2
import app.feed.GroupItem
import app.feed.PlayableItem
import app.feed.SectionItem
import observers.SimpleObserver
import kotlinx.coroutines.launch
import media.playback.MediaPlaybackBridge

/**
 * SectionActionHandler - handles user actions in a section
 *
 * Handles user interactions like clicking items, showing menus, opening sections and profile metrics.
 */
class SectionActionHandler(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionStateStore?,
    private val navFromItem: FeedItem?,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarStoriesInserter?,
    ) {

    /**
     * Records the tap, opens the item, then asks the similar-stories inserter to add related
     * stories for the item's underlying FeedItem. With no model or inserter, only the opening step
     * happens.
     */
    fun onItemClick(
        item: FeedItem2<FeedItem>,
        itemView: View,
        navFrom: String
    ) {
        // tapCount is incremented only if the store holds a view state for this section; otherwise
        // nothing is recorded.
        model?.getSectionViewStates()?.get(section)?.let { state ->
            state.tapCount = state.tapCount + 1
        }
        // SectionItem taps skip this step; any other item marks the section as enabled in the
        // store.
        if (item !is SectionItem) {
            model?.getSectionEnabled()?.put(section, true)
        }
        // The last argument is true only when the source item is a sponsored storyboard; a null
        // navFromItem counts as false. The same check recurs in the methods below.
        SectionItemLauncher.openItem(
            item,
            section,
            null,
            activity,
            false,
            itemView,
            navFrom,
            false,
            navFromItem?.isSponsoredStoryboard == true
        )
        similarArticleHandler?.insertSimilarStories(item.value)
    }

    /**
     * openItem and openLayoutItem differ only in the navigation source: navContext here, and the
     * fixed "layout_item" string in openLayoutItem.
     */
    fun openItem(item: FeedItem) {
        SectionActionDispatcher.dispatchCommentWithSocial(
            SectionNavigationArgs(
                activity,
                section,
                navContext
            ),
            CommentOptions.ItemCommentOptions(item)
        )
    }

    fun openLayoutItem(item: FeedItem) {
        SectionActionDispatcher.dispatchCommentWithSocial(
            SectionNavigationArgs(activity, section, "layout_item"),
            CommentOptions.ItemCommentOptions(item)
        )
    }

    fun showItemActions(item: FeedItem) {
        SectionActionDispatcher.dispatchShare(
            SectionNavigationArgs(
                activity,
                section,
                navContext,
                navFromItem?.isSponsoredStoryboard == true
            ), SheetOptions.ItemSheetOptions(
                item
            )
        )
    }

    /**
     * Marks the section as enabled before opening its share sheet, and uses the caller's navFrom
     * rather than navContext.
     */
    fun showSectionActions(navFrom: String) {
        model?.getSectionEnabled()?.put(section, true)
        SectionActionDispatcher.dispatchShare(
            SectionNavigationArgs(activity, section, navFrom),
            SheetOptions.SectionSheetOptions(section)
        )
    }

    fun showItemMenu(
        item: FeedItem,
        itemView: View
    ) {
        SectionActionDispatcher.dispatchLikeInfo(
            SectionNavigationArgs(
                activity,
                section,
                navContext,
                navFromItem?.isSponsoredStoryboard == true
            ), ItemViewParams.ItemViewItemParams(item, itemView = itemView)
        )
    }

    /**
     * Unlike the other item actions, the args here carry an extra true flag. The action-bar state
     * bundles the overflow anchor with the layout and header options.
     */
    fun showItemOverflow(
        item: FeedItem,
        overflowButton: View,
        anchorTop: Boolean,
        showAllLayouts: Boolean,
        showContextMenuForHeader: Boolean,

        ) {
        SectionActionDispatcher.dispatchSectionAction(
            SectionNavigationArgs(
                activity,
                section,
                navContext,
                navFromItem?.isSponsoredStoryboard == true,
                true
            ), ActionBarState.ItemActionBarState(
                item, overflowButton, showAllLayouts, anchorTop, showContextMenuForHeader
            ),
        )
    }

    fun showItemDetails(
        item: FeedItem
    ) {
        val args = SectionNavigationArgs(
            activity,
            section,
            navContext,
            navFromItem?.isSponsoredStoryboard == true
        )
        SectionActionDispatcher.dispatchFlipAction(
            args, SectionItemRequest.FeedItemTarget(item)
        )
    }

    /**
     * The work runs in the activity's lifecycle scope, so it is cancelled once that lifecycle is
     * destroyed. Tapping the item that is already current pauses it; any other item starts playing
     * within this section.
     */
    fun playPause(audioItem: PlayableItem<FeedItem>) {
        activity.lifecycleScope.launch {
            val mediaPlayback =
                MediaPlaybackBridge.getOrCreate(activity)

            if (mediaPlayback.isCurrentItem(audioItem)) {
                mediaPlayback.pause()
            } else {
                mediaPlayback.play(audioItem, section)
            }
        }
    }


    fun refresh() {
        FeedUpdater.refreshSection(section, true, false)
    }

    fun loadMore() {
        FeedUpdater.loadMoreForSection(section, false)
    }

    fun openLayout() {
        LayoutActions.openLayout(activity, section, "layout")
    }

    fun openMagazineCover() {
        openSection(activity, section.remoteId, "magazine_cover")
    }


    fun showSectionDetails(navFrom: String) {
        val args = SectionNavigationArgs(activity, section, navFrom)
        SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.SectionTarget(section))
    }

    /**
     * The local section, built from the link, shadows the handler's field; navFrom defaults to
     * navContext.
     */
    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        val section = SectionLauncher.fromSectionLink(link)
        section.navigate(
            activity,
            navFrom
        )
    }

    /**
     * The callback's result arguments are ignored; when it runs, notifyMutedSourcesChanged is
     * invoked if it was set.
     */
    fun openMuteSettings() {
        activity.startActivityWithCallback(
            Intent(
                activity,
                MuteActivity::class.java
            ), 23423
        ) { _, _, _ ->
            notifyMutedSourcesChanged?.invoke()
        }
    }

    fun selectSubsection(subsection: ValidSectionLink) {
        onUserSelectedSubsection?.invoke(subsection)
    }

    /**
     * Dispatches on a profile metric key, and unknown keys do nothing. Every navigating branch
     * uses "profile" as the source.
     */
    fun handleMetric(metricType: String) {
        when (metricType) {
            "magazineCount" -> openSectionSettings(activity, section, "profile")
            "packageCount" -> {
                val listId = section.userId
                if (listId != null) {
                    // Builds a list section ID from the user id, with the slashes of the list path
                    // percent-encoded: userId 42 gives "flipboard/list%2Fpackage%2F42". With no
                    // userId, nothing opens.
                    val link: String = "flipboard/list%2Fpackage%2F" + listId
                    val list = SectionLauncher.fromSectionIdWithUsage(
                        link
                    )
                    list.navigate(
                        activity,
                        "profile"
                    )
                }
            }

            "follower" -> {
                // Unlike the list branches, this requires section.userId to be non-null; the !!
                // throws otherwise.
                val openSheet = BottomSheetDialog(activity).apply {
                    setContentView(
                        FollowersSheetContent(
                            activity,
                            section.userId!!
                        ).rootView
                    )
                }


                openSheet.show()
            }

            "favorite" -> openLikes(activity, section.userId, "profile")
            "videos" -> {
                val listId = section.userId
                if (listId != null) {
                    // Same pattern as packageCount, with "videos" in place of "package".
                    val link: String = "flipboard/list%2Fvideos%2F" + listId
                    val list = SectionLauncher.fromSectionIdWithUsage(
                        link
                    )
                    list.navigate(
                        activity,
                        "profile"
                    )
                }
            }
        }
    }


    /**
     * The hide dialog opens only when the group has a FeedItem with an opt-out section link; the
     * group's core id is passed along as the item id.
     */
    fun optOutSource(groupItem: GroupItem<FeedItem>) {
        val itemId = groupItem.core.id
        val groupFeedItem = groupItem.value
        val feedSection = groupFeedItem?.optOutSectionLink
        if (groupFeedItem != null && feedSection != null) {
            BoardActions.showHideFranchiseDialog(
                activity,
                section,
                groupFeedItem,
                feedSection,
                itemId
            )
        }
    }

    fun showSectionOverflow(anchorView: View, navFrom: String) {
        // Overflow actions target the parent section when there is one, otherwise this section;
        // the local name shadows the field.
        val section = parentSection ?: section
        // Branches are checked in order, so a magazine takes precedence over the board and feed
        // types; a section matching none of them shows nothing.
        if (section.isMagazine) {
            val target = FlipboardApp.get().currentUser
                .findMagazineTarget(section.meta.magazineTarget)
            // If the current user has no matching magazine target, no menu is shown.
            if (target != null) {
                MagazineActions.showMagazineSettingsMenu(
                    activity,
                    section,
                    target,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom
                )
            }
        } else if (section.isRootTopicBoard) {
            BoardActions.showSectionOptions(activity, section, UsageEvent.MethodEventData.cover, navFrom)
        } else if (section.isCoverStoriesFeed || section.isBoardFeed || section.isTopicFeed) {
            BoardCustomizePresenter.show(
                activity,
                section,
                UsageEvent.MethodEventData.cover,
                navFrom
            )
        } else if (section.meta.dynamicFeed) {
            // Dynamic feeds get a one-item sheet whose only action opts the section out of the
            // carousel; the result goes to a SimpleObserver and is not otherwise handled.
            val dialog = ActionSheet(activity)
            dialog.addItem(
                R.string.hide_permanently
            ) { FavoritesManager.optOutOfCarousel(section).subscribe(SimpleObserver()) }
            dialog.show()
        }
    }

    /**
     * Hands the parsed URL to whichever activity handles ACTION_VIEW.
     */
    fun openUrl(url: String) {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(url)
        )
        activity.startActivity(intent)
    }
}
