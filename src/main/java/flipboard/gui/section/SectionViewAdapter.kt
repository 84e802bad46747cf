/*
 * Supplies the pages of a flipping pager for a section: each Group in groups becomes one page
 * view, built through createPage, which picks a page kind from the group's page type and then
 * builds one item view per feed item through createItemView. instantiateItem styles the built page
 * for its position (first-page styles, header and toolbar, or a home carousel wrapper with a
 * subsections bar and an overlay) and adds it to the FlipView. destroyItem detaches the page,
 * returns its toolbar to a shared pool and reports the destroyed group after a post. Replacing
 * groups calls notifyDataSetChanged, after which getItemPosition keeps pages whose group is still
 * present and drops the rest. Item ids the current user hides are collected from an event stream
 * for the activity's lifetime, and pages built afterwards show a hidden placeholder for those
 * items.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import rx.DisposableUtils
import serialization.BinaryDecoder
import com.flipboard.data.models.ValidSectionLink
import community.FollowDiscoveryViewHolder
import app.ads2.CrashlyticsLogger
import app.ads2.SnackbarHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoItemView
import flipboard.gui.section.item.DiscoveryModuleWrapper
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.StoryboardHeroItemView as HomeCarouselCoverItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ItemLayoutStyle
import flipboard.gui.section.item.ItemPostView
import flipboard.gui.section.item.LayoutItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MagazineRecCardView
import flipboard.gui.section.item.MraidItemView as MraidAdItemView
import flipboard.gui.section.item.AdItemView3 as MraidAdxItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostCoverItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardItemView as SponsoredStoryboardItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.StoryboardView
import flipboard.gui.section.item.TabletPostItemView
import flipboard.gui.section.item.CommentaryItemView as VenetiaNotesItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.FlipLog
import invite.InviteRepository
import app.selredex.SelreDexView
import app.util.AgentInfoHolder
import app.util.ColorUtils
import app.util.ReusablePool

/**
 * Used in FlipView for rendering section pages.
 * Also contains factory methods for pages and item views.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val parentSection: Section?,
        private val subsections: List<ValidSectionLink>?,
        private val subsectionsBarState: TopicSpacePage.ParcelableState?,
        private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val onUpClickListener: View.OnClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: () -> Unit,
        private val navFrom: String,
        private val hasToolbar: Boolean,
        private val followButtonEnabled: Boolean,
        private val launchedFromOtherApp: Boolean,
        private val sectionViewUsageTracker: SectionTracker?,
        private val inHomeCarousel: Boolean,
        private val sectionPageDestroyed: (Group) -> Unit
) : PagerAdapter() {

    /**
     * Assigning a new list notifies the pager, which then asks getItemPosition about every live
     * page; pages whose group is missing from the new list are destroyed and built again.
     */
    var groups: List<Group> = emptyList()
        set(groups) {
            field = groups
            notifyDataSetChanged()
        }

    /**
     * Ids of items hidden while this adapter lives; the set only grows and is read only when pages
     * are built, so pages already on screen keep their item views until they are instantiated
     * again.
     */
    private val hiddenItemSet = mutableSetOf<String>()

    init {
        // The subscription is tied to the activity through bindToActivity; only HiddenItemEvent
        // values with a non-null item id are recorded, and other events are ignored.
        DisposableUtils.bindToActivity(FlipboardManager.instance.currentUser.hideEventBus.observable, activity)
                .subscribe { hideEvent ->
                    if (hideEvent is UserSession.HiddenItemEvent) {
                        hideEvent.item.id?.let {
                            hiddenItemSet.add(it)
                        }
                    }
                }
    }

    /** A pool of toolbars to be reused in other pages */
    private val recycledToolbars = ReusablePool<Toolbar>(6)

    /**
     * The page is cast to ViewGroup, so every object returned by instantiateItem must be one. The
     * toolbar is detached before pooling because an Android view can have only one parent; if it
     * still has a parent after removeView it is logged instead of pooled, so only parentless
     * toolbars reach the pool.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ViewGroup)

        val sectionView = findSectionView(`object` as View)
        if (sectionView != null) {
            val header: SectionHeaderView? = sectionView.headerView
            val toolbar = header?.toolbar
            if (toolbar != null) {
                header?.removeView(toolbar)
                if (toolbar.parent == null) {
                    // It has been removed successfully, so we can reuse
                    recycledToolbars.recycle(toolbar)
                } else {
                    CrashlyticsLogger.logException(
                            IllegalStateException("Toolbar still had a parent"),
                            "Parent was a ${toolbar.parent?.javaClass}"
                    )
                }
            }
            // Let the view layout pass before alerting listeners
            container.post { sectionPageDestroyed(sectionView.group) }
        }
    }

    /**
     * Depth-first search that returns the view itself if it is a BaseSectionView, otherwise the
     * first match among its descendants in child order, which also finds the page inside the home
     * carousel wrapper. A leaf view that is not a section view gives null.
     */
    private fun findSectionView(view: View?): BaseSectionView? = when (view) {
        is BaseSectionView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findSectionView(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    override fun getCount(): Int = groups.size

    /**
     * Pages are their own keys: instantiateItem returns the very view it added, so an identity
     * comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    /**
     * Looks at most one level deep: a wrapper counts only when its first child is the section
     * view. In the home carousel wrapper the first child is the LinearLayout, so that page is
     * reported as POSITION_NONE.
     */
    override fun getItemPosition(`object`: Any): Int {
        val asSectionView: BaseSectionView? = when (`object`) {
            is BaseSectionView -> `object`
            is ViewGroup -> `object`.getChildAt(0) as? BaseSectionView
            else -> null
        }

        return if (asSectionView != null) {
            // indexOf compares with equals, so a page survives a data change when an equal Group
            // is anywhere in the new list, and its new index is returned; for example a group
            // moved from index 3 to 1 returns 1.
            val itemPositionToReturn = groups.indexOf(asSectionView.group)
            if (itemPositionToReturn >= 0) {
                itemPositionToReturn
            } else {
                POSITION_NONE
            }
        } else {
            POSITION_NONE
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The container must be the FlipView; the cast throws for any other ViewGroup.
        val mFlipContainerView = container as FlipView
        val group = groups[position]
        // The header is hidden when there is no toolbar, when every item has type mraid (an empty
        // item list also passes all), or when any item is a full-bleed MRAID item. The flag is
        // stored on the group and read again in createPage as part of the opaque header flag.
        val noContent = !hasToolbar || group.items.all { it.type == "mraid" } || group.items.any { it.isMraidFullBleed }

        group.hideHeader = noContent

        val pageType = group.pageType
        // Favorite cover pages get cover-style post and storyboard views in createItemView on
        // phones.
        val isFavoriteCover = pageType == Group.PageType.FAVORITE_COVER

        val page = createPage(activity, section, parentSection, group, isFavoriteCover, hiddenItemSet, onClickListener,
                onHorizontalPageChange, sectionViewUsageTracker, navFrom)

        (parentSection ?: section).also {
            // Only the first page gets a special style, chosen from the parent section when there
            // is one; the when applies just the first matching flag, so a topic feed that is also
            // a magazine gets only the tile setup.
            when (position) {
                0 -> when {
                    it.isTopicFeed -> page.setupTilePage()
                    it.isMagazine -> page.setMagazineCoverPage(true)
                    it.canEditProfile -> page.setupHeaderPage()
                    it.isCommunityFeed -> page.setupSpecialPage()
                }
            }
        }

        page.setFirstPageInFeed(position == 0)

        // The first page of a home carousel is wrapped: a vertical LinearLayout below the title
        // bar padding holds the subsections bar and the page, and the overlay is added to the
        // FrameLayout afterwards so it draws above both. This branch does not call updateHeader.
        val thisPage: View = if (inHomeCarousel && position == 0) {
            val topicSpaceSubsectionsBar = TopicSpaceSubsectionsBar(activity).also {
                // Null or empty subsections keep the bar hidden; it is still added to the layout
                // either way.
                it.setSubsectionBarVisible(subsections?.isNotEmpty() ?: false)
            }

            val homeCarouselContainer = FrameLayout(activity)

            val homeCarouselFlipboardContainer = LinearLayout(activity).also {
                it.setPadding(0, it.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
                it.orientation = LinearLayout.VERTICAL

                // Subsections are bound only when the list exists; a selection is forwarded only
                // if onSubsectionSelected is set.
                if (subsections != null) {
                    topicSpaceSubsectionsBar.setShowUnderline(false)

                    topicSpaceSubsectionsBar.bindSubsections(
                            subsections,
                            section.remoteId,
                            subsectionsBarState
                    ) { onSubsectionSelected?.invoke(it) }
                }

                it.addView(topicSpaceSubsectionsBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                // Height 0 with weight 1 lets the page fill whatever height the bar leaves.
                it.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }

            val coverOverlay = SelreDexOverlay(activity).apply {
                bind(section, group.template.allowOverlayLogo)
            }

            // apply returns the FrameLayout, which becomes thisPage and is what the pager later
            // passes to destroyItem and getItemPosition.
            homeCarouselContainer.apply {
                addView(homeCarouselFlipboardContainer)
                addView(coverOverlay)
            }
        } else if (!(parentSection ?: section).isMagazine || position != 0 || group.pageType != Group.PageType.LOADING) {
            // We don't want a toolbar on the loading page of magazines
            page.updateHeader(mastheadClickListener, onMenuItemClickListener, onUpClickListener, launchedFromOtherApp, followButtonEnabled, recycledToolbars,
                    subsections, subsectionsBarState, onSubsectionSelected)
            page
        } else {
            page
        }

        // Items are refreshed once the page, and any wrapper, is assembled and before it is added
        // to the FlipView.
        page.refreshItems()
        // The boolean passed to addView is false only for the home carousel first page, the same
        // case that built the wrapper.
        mFlipContainerView.addView(thisPage, !(inHomeCarousel && position == 0))
        return thisPage
    }

    companion object {
        /**
         * Builds a page for one group. NO_CONTENT groups become an InvitePage or an empty-state
         * view, LOADING groups an empty-state view without clearLoading, ad groups a full-bleed
         * AdPage, and all others a BaseSectionView filled with one view per item, with page flags
         * such as full bleed, inverted and margins derived from the items as they are added.
         */
        fun createPage(
                activity: FlipboardActivity,
                section: Section,
                parentSection: Section?,
                group: Group,
                isFavoriteCover: Boolean,
                hiddenItemSet: Set<String>,
                onClickListener: View.OnClickListener,
                onHorizontalPageChange: () -> Unit,
                sectionViewUsageTracker: SectionTracker?,
                navFrom: String
        ): BaseSectionView {
            SnackbarHelper.trace("SectionViewAdapter.getPageForGroup")
            if (group.pageType === Group.PageType.NO_CONTENT) {
                val invite = InviteRepository.instance.inviteFor(section.remoteId)
                // InvitePage is chosen when the section is a private magazine with an invite, or
                // when the invite equals invalidInvite; otherwise the empty-state view has its
                // loading state cleared.
                return if (section.isPrivateMagazine && invite != null || invite == invalidInvite)
                    InvitePage(activity, invite, section, parentSection, navFrom)
                else
                    SectionNoContentView(activity, section, parentSection, navFrom).also {
                        it.clearLoading()
                    }
            } else if (group.pageType === Group.PageType.LOADING) {
                return SectionNoContentView(activity, section, parentSection, navFrom)
            } else {
                // An ad group returns right away, so none of its items get item views.
                if (group.ad != null) {
                    val parsedAd = group.ad!!.ad
                    val adPage = AdPage(activity, group, section, parentSection, navFrom, parsedAd)
                    // The ad view is inflated without a parent and then attached to the page
                    // through attachAdView.
                    val adItemView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                    adItemView.bindAd(section, group.ad)
                    adItemView.setVideoInfo(adPage.ad)
                    adPage.attachAdView(adItemView)
                    adPage.fullBleed = true
                    return adPage
                }

                val page = BaseSectionView(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)

                var tabletLayout = false
                val topics = group.items

                // A page-wide kind is set only when every item shares one type, checked in the
                // order image, video, section, audio; an empty item list passes the first check.
                // Only an all-image page on a tablet makes tabletLayout true, which then feeds
                // setInverted.
                if (topics.all { it.type == "image" }) {
                    page.setImagePage(true)
                    tabletLayout = FlipboardManager.instance.isTablet
                } else if (topics.all { it.type == "video" }) {
                    page.setVideoPage(true)
                } else if (topics.all { it.type == "section" }) {
                    page.setSectionTilePage(true)
                } else if (topics.all { it.type == "audio" }) {
                    page.setAudioPage(true)
                }

                // setInverted returns the inverted state carried by every ItemViewFlags on this
                // page, which later picks the white or grey item background in createItemView.
                val inverted = page.setInverted(tabletLayout)

                // Only one video may autoplay per page: the first item whose content item has an
                // h264 URL takes the slot and clears this flag, so later ones get false. For
                // example, a video with a URL followed by a post with an inline URL gives true,
                // then false.
                var audioAllowedOnPage = true
                val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                val itemsSize = group.items.size
                for (i in 0 until itemsSize) {
                    var item = group.items[i]
                    var type = item.type
                    // An item without a type is logged, then handled as status: the local type
                    // becomes status for the full-bleed checks below, and the item is replaced by
                    // its first referring item when there is one. createItemView chooses by the
                    // item's own properties, not by this local type.
                    if (type == null) {
                        CrashlyticsLogger.logException(IllegalStateException("Unknown item in group"), BinaryDecoder.describe(item))
                        if (FlipLog.MAIN.isEnabled) {
                            Log.i(FlipLog.tag, "Not sure what kind of item $item is!")
                        }
                        val referredByItems = item.referredByItems
                        type = "status"
                        item = referredByItems?.firstOrNull() ?: item
                    }

                    // Areas are indexed by item position, so the template must have at least as
                    // many areas for the current orientation as the group has items, or this
                    // throws.
                    val area = group.template.getAreas(isPortrait)[i]
                    val use_fullbleed_portrait = isPortrait && area.fullBleedPortrait
                    val use_fullbleed_landscape = !isPortrait && area.fullBleedLandscape
                    // Disable full bleed heading if it's a franchise page.
                    val fullBleedOkForCurrentGroup = (use_fullbleed_portrait || use_fullbleed_landscape)
                            && group.franchiseMeta == null

                    // Both checks treat null text like empty text; they matter only for posts with
                    // neither title nor excerpt, which are treated like images below.
                    val hasTitleText = item.strippedExcerptText?.isNotEmpty() ?: false
                    val hasTitle = item.getTitle()?.isNotEmpty() ?: false

                    var itemView: FeedItemView? = null
                    val inflater = LayoutInflater.from(activity)
                    if (type == "pagebox") {
                        // A pagebox item needs the group's pagebox; without one, building the
                        // whole page throws.
                        val sidebarGroup = group.pagebox ?: throw IllegalStateException("Missing pagebox in pagebox group")
                        val pageboxHints = sidebarGroup.pageboxHints

                        val isPhone = FlipboardManager.instance.isNotTablet
                        val accountTypes = listOf(
                                "pageboxCreateAccount",
                                "pageboxAddService",
                                "pageboxFindFriends",
                                "pageboxCompleteProfile"
                        )

                        // A hint type not listed leaves itemView null, so that item adds no view.
                        // The list style goes full bleed only on phones, the carousel always does.
                        when (pageboxHints.type) {
                            "pageboxList" -> {
                                itemView = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                                page.fullBleed = isPhone
                            }
                            "pageboxGrid" -> itemView = View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            in accountTypes -> itemView = PageboxItemView(activity)
                            "pageboxCarousel" -> {
                                val carousel = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                                itemView = carousel
                                page.fullBleed = true
                                carousel.bind(parentSection, section, null)
                            }
                        }
                    } else {
                        // Display number in the section: firstItemDisplayNumber 5 and i 2 give 7.
                        // The header counts as opaque for franchise groups and for groups whose
                        // header instantiateItem hid, and itemsOnPage is the template's item
                        // count, not the size of group.items.
                        val numberInSection = group.firstItemDisplayNumber + i
                        val flags = ItemViewFlags(area, inverted, group.franchiseMeta != null || group.hideHeader, numberInSection, group.template.numberOfItems, i)

                        // The playable video for autoplay: the item itself for videos, the inline
                        // H.264 item for posts, and for native ads the inline one of the referred
                        // item; other items never autoplay.
                        val contentItem = when {
                            item.isVideo -> item
                            item.isPost -> item.inlineH264VideoItem
                            item.isNativeAd -> item.refersTo?.inlineH264VideoItem
                            else -> null
                        }

                        val autoPlayVideo = contentItem?.h264URL != null && audioAllowedOnPage
                        if (autoPlayVideo) {
                            audioAllowedOnPage = false
                        }

                        // Membership of the item id in hiddenItemSet becomes the hidden flag,
                        // which makes createItemView return the hidden placeholder instead of the
                        // real view.
                        itemView = createItemView(inflater, page, section, group, item, isFavoriteCover, flags, autoPlayVideo, item.id in hiddenItemSet, onClickListener, onHorizontalPageChange, false, sectionViewUsageTracker)
                        val isPhone = FlipboardManager.instance.isNotTablet

                        // Page full bleed is written per item in this chain, so with several items
                        // the last one that writes it wins; caption items and storyboard sections
                        // turn it off even if an earlier item set it.
                        if (item.captionItem != null || item.isStoryboardSection) {
                            // With captions we cannot use edge-to-edge images
                            page.fullBleed = false
                        } else if (type == "image" || (type == "post" && !hasTitleText && !hasTitle && item.availableImage != null)) {
                            // Image-like items go full bleed only on phones, only when
                            // isFullBleedFor accepts the image for the area's size, and only when
                            // the area allows it outside franchise groups.
                            if (!FlipboardManager.instance.isTablet && ImageItemViewPhone.isFullBleedFor(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && fullBleedOkForCurrentGroup) {
                                page.fullBleed = true
                            }
                        } else if (type == "post" || type == "promotedAction") {
                            if (!section.meta.numbered) {
                                // Numbered sections never go full bleed here. A post with 12 or
                                // more images on a single-area template counts as very tall and
                                // does not go full bleed; 11 images on the same template still
                                // can.
                                val isVeryTallImage = item.imageCount >= 12 && group.template.areas.size == 1
                                val isSet = item.captionItem != null

                                if (!isVeryTallImage && fullBleedOkForCurrentGroup && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !isSet) {
                                    page.fullBleed = true
                                }
                            }
                        } else if (item.isAlbum) {
                            // When there is only one album in a group, use the full margin.
                            val list = item.getItems()
                            // Full margin is used only when the group holds exactly this one album
                            // and the album has child items.
                            if (list != null && list.isNotEmpty() && i == 0 && group.items.size == 1) {
                                page.fullMargin = true
                            }
                        } else if (type == "audio") {
                            if (!FlipboardManager.instance.isTablet && fullBleedOkForCurrentGroup) {
                                page.fullBleed = true
                            }
                        } else if (type == "section") {
                            // On phones this follows the area's full-bleed permission; on tablets
                            // it is always false.
                            page.fullBleed = if (isPhone) fullBleedOkForCurrentGroup else isPhone
                        } else if (item.isSelreDex) {
                            page.setSelreDex()
                        } else if (item.isMraidFullBleed) {
                            // A full-bleed MRAID item inverts the page, takes the area's
                            // full-bleed permission and also calls setSelreDex.
                            page.setInverted(true)
                            page.fullBleed = fullBleedOkForCurrentGroup
                            page.setSelreDex()
                        } else if (item.isVideoAd) {
                            // The header takes the ad's background color only when the template
                            // holds a single item.
                            if (group.template.numberOfItems == 1) {
                                page.setHeaderBackground(ColorUtils.parseHexColor(item.backgroundColor))
                            }
                        } else if (item.isStoryBoard) {
                            page.alwaysHideSeperator = true
                        } else if (item.isMraidAd) {
                            // A lone MRAID ad takes the whole page, inverted; otherwise its view,
                            // when it is an MraidAdItemView, gets a light background.
                            if (flags.itemsOnPage == 1) {
                                page.fullBleed = true
                                page.setInverted(true)
                            } else {
                                val mraidItemView = itemView as? MraidAdItemView
                                mraidItemView?.setLightBackground(true)
                            }
                        }
                    }

                    if (itemView != null) {
                        // Muted items are swapped for the flagged placeholder after the branches
                        // above ran, so page flags they set still apply.
                        if (section.isMutedItem(item)) {
                            itemView = LayoutItemView(activity, page, R.layout.flagged_item)
                        }

                        // Every added view, placeholder included, forwards clicks to the shared
                        // listener.
                        itemView.view.setOnClickListener(onClickListener)
                        page.addItemViewHolder(itemView)
                    }

                }

                return page
            }
        }

        /**
         * Picks the view class for one item by testing its properties in a fixed order, so the
         * first matching branch wins, starting with hidden items, then recommendation cards,
         * discovery modules, storyboards and round-ups. It calls itself for round-ups and activity
         * items to build the nested view. A branch that yields null, or no match at all, ends in
         * the flagged placeholder; other views get a white or grey selector background by the
         * inverted flag.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: Group?, item: FeedItem, isFavoriteCover: Boolean, itemViewFlags: ItemViewFlags, autoplayVideo: Boolean, hidden: Boolean, onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit = {}, nestedInRoundup: Boolean, sectionViewUsageTracker: SectionTracker?): FeedItemView {
            var feedItemView: FeedItemView? = null
            // Decide what type of widget to inflate
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Full bleed needs the area to allow it in the current orientation and no opaque
            // header above the item.
            val fullBleedOk = ((isPortrait && itemViewFlags.area.fullBleedPortrait || !isPortrait && itemViewFlags.area.fullBleedLandscape)
                    && !itemViewFlags.hasOpaqueHeader)
            // Compares the area's on-screen aspect ratio with 1.25. A screen of 1080 by 1920 with
            // an area of width 1 and height 0.5 gives 1080/960 = 1.125, not wide; with height 0.4
            // it gives 1080/768 ≈ 1.41, wide.
            val useWideImageLayout = (AgentInfoHolder.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait)
                    / (AgentInfoHolder.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25)

            // The hidden placeholder replaces whatever view the item would have had and sets its
            // own text.
            if (hidden) {
                feedItemView = LayoutItemView(inflater.context, parent, R.layout.flagged_item).also { lv ->
                    (lv.view.findViewById<View>(R.id.removed_text) as FLTextIntf).setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                }
            } else if (item.groupType == "recommendedTopics") {
                feedItemView = FollowDiscoveryViewHolder(inflater.context, parent).also {
                    it.setCardListener(sectionViewUsageTracker)
                }
            } else if (item.groupType == "recommendedMagazines") {
                feedItemView = MagazineRecCardView(inflater.context).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                }
            } else if (item.isDiscoMod) {
                val template = group?.template
                val discoItems = item.getItems()
                // The grid style needs a group whose template has one item and a discovery item
                // with at least four child items, and is used only when hasInternalPackage is
                // true; every other case is a carousel. The chosen style is stored on the item
                // itself.
                val useGrid = (group != null
                        && template != null
                        && template.numberOfItems == 1
                        && discoItems != null
                        && discoItems.size >= 4)

                item.discoModStyle = when {
                    FlipboardManager.instance.hasInternalPackage() && useGrid -> ItemLayoutStyle.GRID
                    else -> ItemLayoutStyle.CAROUSEL
                }
                feedItemView = DiscoveryModuleWrapper(inflater.context, parent, sectionViewUsageTracker = sectionViewUsageTracker, pageTemplate = group?.template, discoveryModuleDisplayStyle = item.discoModStyle)
            } else if (item.isStoryBoard) {
                feedItemView = StoryboardView(inflater.context).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                    it.setViewFlags(itemViewFlags)
                    it.setClickListeners(onClickListener, onHorizontalPageChange)
                }
            } else if (FlipboardManager.instance.isNotTablet && group?.items?.size == 1 && !nestedInRoundup && item.isRoundUp && !isFavoriteCover) {
                val roundUpView = RoundUpItemView(inflater.context).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                    it.tag = item
                }

                // The recursive call passes the same item with nestedInRoundup true, which skips
                // this branch and ends the recursion; autoplay and hidden are forced off for the
                // child, which is bound here with a null first argument.
                val childItem = createItemView(inflater, roundUpView, section, group, item, isFavoriteCover, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                roundUpView.setChildView(childItem)
                childItem.bind(null, section, item)
                feedItemView = roundUpView
            } else if (item.isStatus) {
                // Status items use the commentary view only when the config enables it and the
                // item is not from a third-party service.
                feedItemView = if (ConfigSettingStore.getConfig().enableVenetiaNotes && !item.isFromThirdPartyService) {
                    VenetiaNotesItemView(inflater.context)
                } else {
                    inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                }
            } else if (item.isVideo && group?.template == SectionPageTemplates.VIDEO) {
                feedItemView = VideoItemView(inflater.context).also {
                    it.view.tag = item
                }
            } else if (item.isVideo && item.videoService != "youtube"
                    && item.customizerVideoUrl != null) {
                feedItemView = StoryboardVideoItemView(inflater.context)
            } else if (item.isVideo && item.h264URL != null && item.getPosterImage() != null) {
                feedItemView = AutoplayVideoItemView(inflater.context).also {
                    it.sectionViewUsageTracker = sectionViewUsageTracker
                    // Autoplay is allowed only when the caller passed autoplayVideo as true.
                    it.allowAutoPlay = autoplayVideo
                    it.tag = item
                }
            } else if (item.isImage) {
                // Tablets tag the attribution view with the item; phones mark the view full bleed
                // only when the image fits the area and fullBleedOk holds.
                feedItemView = if (FlipboardManager.instance.isTablet) {
                    (inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet).also { imageItemView ->
                        imageItemView.findViewById<View>(R.id.attribution).tag = item
                    }
                } else {
                    (inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone).also {
                        it.isInverted = itemViewFlags.inverted
                        it.setIsFullBleed(ImageItemViewPhone.isFullBleedFor(item, itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait))
                                && fullBleedOk)
                    }
                }
            } else if (item.isSponsoredStoryboard) {
                // A sponsored storyboard has a view only on phones with the sponsored storyboard
                // template; elsewhere it ends as the flagged placeholder.
                feedItemView = if (FlipboardManager.instance.isNotTablet && group?.template == SectionPageTemplates.SPONSORED_STORYBOARD) {
                    SponsoredStoryboardItemView(inflater.context).also {
                        it.view.tag = item.refersTo ?: item
                    }
                } else {
                    null
                }
            } else if (item.isStoryboardSection) {
                // On phones with a favorite cover or the home carousel template, the item at
                // position 0 of the group becomes the cover and the rest become cover items;
                // everywhere else the storyboard view is used.
                val useHomeCarousel =
                        (FlipboardManager.instance.isNotTablet && (isFavoriteCover || group?.template == SectionPageTemplates.HOME_CAROUSEL))

                feedItemView = if (useHomeCarousel) {
                    if (itemViewFlags.positionInGroup == 0) {
                        HomeCarouselCoverItemView(inflater.context).also {
                            it.setHomeCarouselCover(group?.pageType == Group.PageType.FAVORITE_COVER)
                            it.view.tag = item
                        }
                    } else {
                        StoryboardCoverItemView(inflater.context).also {
                            it.view.tag = item
                        }
                    }
                } else {
                    SponsoredStoryboardItemView(inflater.context).also {
                        it.view.tag = item
                    }
                }
            } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                // Two phone cases use the cover view, the home carousel template and favorite
                // covers; both pass whether the group is the favorite cover page.
                feedItemView = if (FlipboardManager.instance.isNotTablet && group?.template == SectionPageTemplates.HOME_CAROUSEL) {
                    PostCoverItemView(inflater.context).also {
                        it.allowAutoPlay = autoplayVideo
                        it.setHomeCarouselCover(group!!.pageType == Group.PageType.FAVORITE_COVER)
                        it.view.tag = item
                    }
                } else if (FlipboardManager.instance.isNotTablet && group != null && isFavoriteCover) {
                    PostCoverItemView(inflater.context).also {
                        it.allowAutoPlay = autoplayVideo
                        it.setHomeCarouselCover(group.pageType == Group.PageType.FAVORITE_COVER)
                        it.view.tag = item
                    }
                } else if (section.meta.numbered) {
                    (inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView).also {
                        // Numbered sections show the display number from positionInSection.
                        it.number = itemViewFlags.positionInSection
                        it.view.tag = item
                    }
                } else {
                    // Item number 1 of a community feed never goes full bleed.
                    val isCommunityFeedFirstItem = section.isCommunityFeed && itemViewFlags.positionInSection == 1

                    val canFullBleedImage = fullBleedOk && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && !isCommunityFeedFirstItem

                    val fancyPostItemView = if (FlipboardManager.instance.isNotTablet) {
                        ItemPostView(inflater.context).also {
                            it.allowAutoPlay = autoplayVideo
                            // A post with 12 or more images alone on its page is shown as a
                            // gallery and is never forced to full bleed.
                            val isGallery = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                            // canFullBleed requires an area at the top edge spanning the full
                            // width on a page of one or at least three items; a top full-width
                            // area on a two-item page gives false.
                            it.canFullBleed = itemViewFlags.area.getY(isPortrait) == 0f &&
                                    itemViewFlags.area.getWidth(isPortrait) == 1f &&
                                    !isCommunityFeedFirstItem &&
                                    (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)

                            if (!isGallery && canFullBleedImage) it.mustFullBleed = true
                            it.setIsGalleryPost(isGallery)
                            // The topic tag shows only when the page holds at most one item.
                            it.canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                        }
                    } else {
                        TabletPostItemView(inflater.context).also {
                            it.mustFullBleed = canFullBleedImage
                            it.oneUp = itemViewFlags.itemsOnPage == 1
                        }
                    }

                    fancyPostItemView.view.tag = item
                    fancyPostItemView
                }
            } else if (item.isAlbum) {
                val itemsInList = item.getItems()
                // An album without child items gets no view here and ends as the placeholder.
                if (itemsInList != null && itemsInList.isNotEmpty()) {
                    feedItemView = (inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView).also {
                        it.findViewById<View>(R.id.attribution).tag = item
                    }
                }
            } else if (item.isAudio) {
                // Audio and section links pick the land layout when useWideImageLayout is true,
                // else the core layout.
                feedItemView = if (useWideImageLayout) {
                    inflater.inflate(R.layout.audio_item_land, parent, false) as AudioView
                } else {
                    inflater.inflate(R.layout.audio_item_core, parent, false) as AudioView
                }.also {
                    it.fullBleedIntoHeader = fullBleedOk
                    it.tag = item
                }
            } else if (item.isType("list")) {
                feedItemView = inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
            } else if (item.isSection) {
                feedItemView = if (useWideImageLayout) {
                    (inflater.inflate(R.layout.section_link_item_land, parent, false) as SectionLinkItemView)
                } else {
                    (inflater.inflate(R.layout.section_link_item_core, parent, false) as SectionLinkItemView)
                }.also {
                    it.setIsFullBleed(fullBleedOk)
                    it.view.tag = item
                }
            } else if (item.isSelreDex) {
                feedItemView = SelreDexView(inflater.context).also {
                    it.view.tag = item
                }
            } else if (item.isActivityItem) {
                feedItemView = (inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView).also {
                    // Mutates the shared flags before recursing, so the nested item sees an opaque
                    // header and computes fullBleedOk as false; the change also stays on the
                    // caller's flags object. refersTo must be non-null or this throws.
                    itemViewFlags.hasOpaqueHeader = true
                    val referedItem = item.refersTo!!
                    val nestedItem = createItemView(inflater, it, section, group, referedItem, isFavoriteCover, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                    it.setChildView(nestedItem)
                    // Both the wrapper and the nested view are tagged with the referred item, not
                    // the activity item.
                    it.view.tag = item.refersTo
                    nestedItem.view.tag = item.refersTo
                }
            } else if (item.isNativeAd && item.flintAd?.sub_type != "magazine") {
                // Native ads whose flintAd sub_type is magazine skip this branch. Video play and
                // pause handling is turned on only when a unified native ad is present.
                feedItemView = NativeAdItemView.create(inflater.context, shouldHandleVideoPlayAndPause = item.dfpUnifiedNativeAd != null)
            } else if (item.isMraidAd) {
                val adHolder = item.adHolder
                // The ad view already exists on the ad holder; holder and view must both be
                // present or the !! throws, and the view must be of the cast class. It is detached
                // from any previous parent because an Android view can belong to only one parent
                // at a time.
                val adView = adHolder?.adView!! as MraidAdItemView
                feedItemView = adView
                (adView.view.parent as? ViewGroup)?.let { parent ->
                    parent.removeView(adView.view)
                }
            } else if (item.isMraidAdx) {
                val adHolder = item.adHolder
                val adView = adHolder?.adView!! as MraidAdxItemView
                feedItemView = adView
                // Same reuse as the branch above, with flipping set before the view is detached
                // from its old parent.
                adView.flipping = true
                (adView.view.parent as? ViewGroup)?.let { parent ->
                    parent.removeView(adView.view)
                }
            } else if (item.isRateMe) {
                feedItemView = inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
            } else if (item.isVideoAd) {
                feedItemView = (inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView).also {
                    // On pages with more than one item the video ad is blended.
                    if (itemViewFlags.itemsOnPage > 1) {
                        it.setBlend(true)
                    }
                }
            }

            if (feedItemView != null) {
                if (itemViewFlags.inverted) {
                    feedItemView.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    feedItemView.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
            } else {
                // Reached when no branch matched or a branch produced null; this placeholder gets
                // no selector background.
                feedItemView = LayoutItemView(inflater.context, parent, R.layout.flagged_item)
            }

            return feedItemView
        }
    }

    /**
     * Per-item layout inputs built in createPage. hasOpaqueHeader is mutable because
     * createItemView sets it for activity items; positionInSection is the display number,
     * itemsOnPage the template's item count and positionInGroup the item's index in its group.
     */
    data class ItemViewFlags(val area: SectionPageTemplate.Area, val inverted: Boolean, var hasOpaqueHeader: Boolean, val positionInSection: Int, val itemsOnPage: Int, val positionInGroup: Int)
}
