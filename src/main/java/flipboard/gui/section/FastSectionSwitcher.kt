/*
 * Shows a section as a bottom-sheet dialog whose content is a ViewFlipper. The flipper's first
 * child is an inflated content guide, with a header view above a RecyclerView list. The
 * constructor runs one branch chosen by the section's kind (root topic board, board feed,
 * magazine, topic feed, profile or other). That branch fills the header and starts reactive
 * requests that run off the main thread and deliver results on the main thread, where they replace
 * the adapter's items. pushView slides extra views in after the guide and resetFlipper slides back
 * to it, while the companion editSources adds or removes board sources behind a blocking progress
 * indicator. show() must be called after construction to attach the flipper to the dialog and
 * display it.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OptionsMenu
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.board.addOwnerMenuItems
import flipboard.gui.board.addSectionMenuItems
import flipboard.gui.section.SectionContentGuideHeaderView.AvatarDisplayType
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import melsarix.SectionMenu
import app.evsafen.EvsaFenSourcesPicker
import observers.SimpleObserver
import app.ads2.formatHashPrefix
import app.usage.UsageEventFactory
import app.util.StringFormatter
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

/**
 * Bottom sheet showing a section's header and content guide; further views are pushed onto a
 * [ViewFlipper].
 */
class FastSectionSwitcher(
    internal val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    internal val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    internal val navFrom: String = "fast_section_switcher"
) {

    /**
     * The companion lets editSources be called without a switcher instance; the row handlers in
     * buildSourceItems call it with the board's current version.
     */
    companion object {
        // Adds a source to or removes it from the board, with a progress indicator while the request runs.
        internal fun editSources(
            activity: FlipboardActivity,
            isAdd: Boolean,
            remoteid: String,
            section: Section,
            version: Int,
            navFrom: String,
            onSuccess: (BoardsResponse) -> Unit
        ) {
            // The indicator is not cancelable, so the user cannot dismiss it while the request is
            // in flight; doFinally hides it on success, on error and on disposal.
            activity.progressIndicator.setMessageRes(R.string.editing_magazine_progress_text).setCancelable(false).show()
            // isAdd only chooses the endpoint; both calls take the same board id, source remote id
            // and board version.
            val observable = if (isAdd) {
                FlipboardManager.instance().accountService.api.addSectionToBoard(section.boardId, remoteid, version)
            } else {
                FlipboardManager.instance().accountService.api.removeBoardSection(section.boardId, remoteid, version)
            }
            // The request runs on the IO thread and the handlers run on the main thread, because
            // observeOnMainThread comes before doOnNext and doOnError, so those handlers may touch
            // views.
            observable
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext(EditSourcesSuccessHandler(onSuccess, section, navFrom, activity))
                .doOnError(EditSourcesErrorHandler(section, navFrom, activity))
                .doFinally { activity.dismissProgressIndicator() }
                .subscribe(SimpleObserver())
        }
    }

    /**
     * The dialog's root view: child 0 is the content guide, and any later children come from
     * pushView.
     */
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)

    /**
     * Inflating with the flipper as parent attaches the layout as its first child and returns the
     * flipper itself, so the findViewById calls below search the attached layout.
     */
    private val contentView: View = LayoutInflater.from(activity)
        .inflate(R.layout.section_content_guide, viewFlipper)
    internal val headerView: SectionContentGuideHeaderView =
        contentView.findViewById(R.id.section_content_guide_header)
    private val contentList: RecyclerView =
        contentView.findViewById(R.id.section_content_guide_content)

    /**
     * Created here but given its content only in show().
     */
    internal val dialog = SwipeDismissBottomSheetDialog(activity)
    internal val adapter = ContentAdapter()
    /**
     * A non-null parentSection wins, so the sheet describes the parent; the section argument is
     * used only when parentSection is null. The init block writes this.section to tell this
     * property apart from the constructor parameter of the same name.
     */
    internal val section: Section = parentSection ?: section

    init {
        contentList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentList.adapter = adapter

        // Topic feed titles go through formatHashPrefix; every other title is shown as is,
        // including null.
        headerView.setTitle(
            if (this.section.isTopicFeed) {
                this.section.title?.formatHashPrefix()
            } else {
                this.section.title
            }
        )

        // True only for a magazine whose magazineTarget resolves to one of the current user's
        // magazines authored by that same user; a failed lookup yields false.
        val isCurrentUserMagazine = this.section.isMagazine && this.section.let { s ->
            val magazine = FlipboardManager.instance().currentUser
                .findMagazineTarget(s.meta.magazineTarget)
            magazine != null && FlipboardManager.instance().currentUser.userId == magazine.author.userid
        }

        headerView.bindSection(this.section) { dialog.dismiss() }
        // The button is always hidden for dynamic feeds. Otherwise it shows if any one of three
        // holds. For example, a non-dynamic, non-personalize section already in favorites and not
        // owned by the user gets no button.
        headerView.setOptionsButtonVisibility(
            !this.section.meta.dynamicFeed &&
                (this.section.isPersonalizeShown || isCurrentUserMagazine || !FavoritesManager.containsSection(this.section))
        )
        // The menu is built fresh on each click. Because && binds tighter than ||, the first case
        // is (account present and followed topic) or board feed, so a board feed gets section
        // items even without an account. SectionMenu.showMenu runs whichever case matched, or when
        // neither did.
        headerView.onOptionsClick = { anchor ->
            val menu = OptionsMenu(activity, anchor)
            when {
                !FlipboardManager.instance().currentUser.isFlipboardAccountMissing &&
                    this.section.isTopicFeed && this.section.isFollowedAuthor ||
                    this.section.isBoardFeed -> {
                    menu.addSectionMenuItems(
                        activity, this.section,
                        UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher",
                        DismissMenuAction(this)
                    )
                }
                this.section.isMagazine -> {
                    menu.addOwnerMenuItems(
                        activity, this.section,
                        UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher",
                        DismissMenuAction2(this)
                    )
                }
            }
            SectionMenu.showMenu(
                menu, activity, this.section,
                UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher",
                true, false,
                DismissMenuAction3(this)
            )
            menu.show()
        }

        // The account may be null, in which case the avatar URL and byline name below receive
        // null.
        val user = FlipboardManager.instance().currentUser
        val account = user.findAccountByService("flipboard")
        // Only the first true flag's branch runs, so a section for which several flags hold is
        // handled by the earliest one in this order.
        when {
            this.section.isRootTopicBoard -> {
                headerView.setAvatarUrl(
                    AvatarDisplayType.SMALL_INLINE, account?.profileImageUrl,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), account?.name)
                )
                // Only the first board in the response supplies the description and, through
                // buildSourceItems, the list rows; both run on the main thread.
                FlipboardManager.instance().accountService.fetchBoardsForSection(this.section)
                    .subscribeOnIoThread()
                    .observeOnMainThread()
                    .doOnNext { response ->
                        val rootTopicBoard = response.results.firstOrNull()
                        headerView.setDescription(rootTopicBoard?.description)
                        buildSourceItems(response)
                    }
                    .subscribe(SimpleObserver())
            }
            this.section.isBoardFeed -> {
                headerView.setAvatar(AvatarDisplayType.HIDDEN)
                FlipboardManager.instance().accountService.fetchBoardsForSection(this.section)
                    .subscribeOnIoThread()
                    .observeOnMainThread()
                    .doOnNext { response ->
                        val descriptionTopics = response.results.firstOrNull()?.subsections.orEmpty().take(3)
                        // take(3) caps the topics at three, and sizes 2 and 3 pick their matching
                        // format. Zero or one topic falls back to the one-topic format filled with
                        // the section's own title. For example, subsections [A, B, C, D, E] give
                        // the three-topic text with A, B, C; a single subsection A gives the
                        // section title instead of A.
                        val description = when (descriptionTopics.size) {
                            2 -> activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format)
                                .let {
                                    StringFormatter.format(
                                        it,
                                        descriptionTopics[0].title,
                                        descriptionTopics[1].title
                                    )
                                }
                            3 -> activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format)
                                .let {
                                    StringFormatter.format(
                                        it,
                                        descriptionTopics[0].title,
                                        descriptionTopics[1].title,
                                        descriptionTopics[2].title
                                    )
                                }
                            else -> activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format)
                                .let { StringFormatter.format(it, this.section.title) }
                        }
                        // The format strings hold HTML, so the text is parsed with legacy mode
                        // before display.
                        headerView.setDescription(
                            HtmlCompat.fromHtml(description!!, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
                        )
                    }
                    .subscribe(SimpleObserver())
                // The guide rows are built on the computation thread: each group adds a title row
                // followed by one card per section. For example, group X with two sections and
                // group Y with none give [title X, card, card, title Y].
                FlipboardManager.instance().accountService.api.getSectionContentGuide(this.section.remoteId)
                    .subscribeOnIoThread()
                    .observeOnComputation()
                    .map { guideResponse ->
                        val items = mutableListOf<ViewTypedItem>()
                        guideResponse.groups.forEach { group ->
                            items.add(TitledAction(group.title))
                            group.sections
                                .map {
                                    // Profile feeds get the avatar placeholder and round clipping;
                                    // other feeds get a square gray box.
                                    val isUser = it.feedType == "profile"
                                    ItemCard(
                                        title = it.title,
                                        description = it.description,
                                        service = it.service,
                                        image = it.image,
                                        placeholderResId = if (isUser) R.drawable.avatar_default else R.drawable.light_gray_box,
                                        clipRound = isUser,
                                        openItem = OpenGuideItemAction(it, this)
                                    ) as ViewTypedItem
                                }.also { cards ->
                                    items.addAll(cards)
                                }
                        }
                        items
                    }
                    .observeOnMainThread()
                    .doOnNext { items ->
                        adapter.items = items
                        // The list is replaced wholesale with no diff, so the whole RecyclerView
                        // is told to rebind.
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(SimpleObserver())
            }
            this.section.isMagazine -> {
                // The owner's byline uses their own account's image and name; any other magazine
                // uses the profile link's image and the section's authorName.
                if (this.section.isOwnedBy(user)) {
                    headerView.setAvatarUrl(
                        AvatarDisplayType.SMALL_INLINE,
                        account?.profileImageUrl,
                        StringFormatter.format(
                            activity.getString(R.string.toc_magazine_byline),
                            account?.name
                        )
                    )
                } else {
                    headerView.setAvatar(
                        AvatarDisplayType.SMALL_INLINE,
                        this.section.meta.profileSectionLink?.image,
                        StringFormatter.format(
                            activity.getString(R.string.toc_magazine_byline),
                            this.section.authorName
                        )
                    )
                }
                val description = this.section.tocSectionRef.description
                // The elvis sets the plain description when there is no socialActivityId, or when
                // the let block yields null. Otherwise the description goes to
                // FollowerDescriptionUpdater along with the commentary request.
                this.section.coverItem?.socialActivityId?.let { socialActivityId ->
                    FlipboardManager.instance().fetchCommentary(
                        listOf(socialActivityId),
                        FollowerDescriptionUpdater(description, this)
                    )
                } ?: headerView.setDescription(description)
                // The rows are ordered as contributor header, then the invite row when allowed,
                // then the contributor cards. They are then combined with the sidebar groups
                // through SidebarGroupsMapper.
                FlipboardManager.instance().accountService.api.getMagazineContributors(this.section.remoteId)
                    .subscribeOnIoThread()
                    .observeOnComputation()
                    .map { contributorsResponse ->
                        val items = mutableListOf<ViewTypedItem>()
                        // Ownership is re-read inside the map, on the computation thread, when the
                        // response arrives.
                        val editableMagazine = this.section.isOwnedBy(FlipboardManager.instance().currentUser)
                        // The header appears only when contributors exist, so an owner with none
                        // sees just the invite row. Only the owner's header carries the edit
                        // action.
                        if (contributorsResponse.contributors.isNotEmpty()) {
                            items.add(
                                if (editableMagazine) {
                                    TitledAction(
                                        activity.getString(R.string.contributors_header),
                                        activity.getString(R.string.edit_button),
                                        OpenSectionInfoAction(this)
                                    )
                                } else {
                                    TitledAction(activity.getString(R.string.contributors_header))
                                }
                            )
                        }
                        // The == true check makes a null magazineTarget count as false. Non-owners
                        // see the invite row only when they contribute to the magazine and
                        // contributors may invite others.
                        if (editableMagazine || (
                                this.section.meta.magazineTarget?.let { magazine ->
                                    FlipboardManager.instance().currentUser.hasContributorMagazine(magazine) &&
                                        this.section.meta.magazineContributorsCanInviteOthers
                                } == true
                                )
                        ) {
                            items.add(
                                ActionListItem(
                                    activity.getString(R.string.add_contributors_title),
                                    activity.getString(R.string.add_contributors_row_description),
                                    R.drawable.ic_add_source,
                                    InviteContributorsAction(this)
                                )
                            )
                        }
                        // The card description falls back to the username when the author has no
                        // description. The image is built only from the URL returned by
                        // getImageUrl, with every other field empty or zero.
                        contributorsResponse.contributors
                            .map { contributor ->
                                ItemCard(
                                    title = contributor.authorDisplayName,
                                    description = contributor.authorDescription
                                        ?: contributor.authorUsername,
                                    image = Image(
                                        null,
                                        SectionTextHelper.getImageUrl(
                                            contributor.authorImage,
                                            contributor.service
                                        ), null, null, null, null, 0, 0, null, null,
                                        null, false
                                    ),
                                    placeholderResId = R.drawable.avatar_default,
                                    clipRound = true,
                                    openItem = OpenProfileSectionAction(contributor, this)
                                ) as ViewTypedItem
                            }.also { cards ->
                                items.addAll(cards)
                            }
                        items
                    }
                    .flatMap { items ->
                        this.section.sidebarGroupsObservable
                            .observeOnComputation()
                            .map(SidebarGroupsMapper(this, items))
                    }
                    .observeOnMainThread()
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(SimpleObserver())
            }
            this.section.isTopicFeed -> {
                headerView.setAvatar(AvatarDisplayType.HIDDEN)
                // Each follower metric emission is turned into display text; a missing metric
                // value becomes an empty description.
                this.section.observeMetrics("follower")
                    .map { metrics ->
                        metrics.get()?.let { SectionTextHelper.getFollowerText(activity, it) } ?: ""
                    }
                    .observeOnMainThread()
                    .doOnNext { followersCountString ->
                        headerView.setDescription(followersCountString)
                    }
                    .subscribe(SimpleObserver())
                // Subsection cards appear only when both parentSection and subsections were
                // passed. Tapping one calls onSubsectionSelected, if set, and then dismisses the
                // sheet; with no callback it only dismisses.
                if (parentSection != null && subsections != null) {
                    adapter.items = (
                        subsections.map { sub ->
                            ItemCard(
                                title = sub.title,
                                description = null,
                                service = sub.service,
                                validImage = sub.image,
                                placeholderResId = R.drawable.light_gray_box,
                                clipRound = false,
                                openItem = { onSubsectionSelected?.invoke(sub); dialog.dismiss() } as (() -> Unit)
                            ) as ViewTypedItem
                        }
                    )
                    adapter.notifyDataSetChanged()
                }
            }
            this.section.isFlipboardProfile -> {
                val profileSectionLink = this.section.meta.profileSectionLink
                // The profile avatar is shown large at the top, and its description text comes
                // from SectionDescriptionProvider for each follower metric emission.
                headerView.setAvatar(AvatarDisplayType.LARGE_TOP, profileSectionLink?.image)
                this.section.observeMetrics("follower")
                    .map(SectionDescriptionProvider(profileSectionLink, this))
                    .observeOnMainThread()
                    .doOnNext { description ->
                        headerView.setDescription(description)
                    }
                    .subscribe(SimpleObserver())
                // The list holds only sidebar groups and is rebuilt on every emission of
                // sidebarGroupsObservable.
                this.section.sidebarGroupsObservable
                    .observeOnComputation()
                    .map { sidebarGroups ->
                        val items = mutableListOf<ViewTypedItem>()
                        items.addSidebarGroups(sidebarGroups)
                        items
                    }
                    .observeOnMainThread()
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(SimpleObserver())
            }
            else -> {
                // A section with a profile link gets an inline byline from the link's title; one
                // without a link has its avatar hidden.
                val profileSectionLink = this.section.meta.profileSectionLink
                if (profileSectionLink != null) {
                    headerView.setAvatar(
                        AvatarDisplayType.SMALL_INLINE,
                        profileSectionLink.image,
                        StringFormatter.format(
                            activity.getString(R.string.toc_magazine_byline),
                            profileSectionLink.title
                        )
                    )
                } else {
                    headerView.setAvatar(AvatarDisplayType.HIDDEN)
                }
                headerView.setDescription(this.section.tocSectionRef.description)
                this.section.sidebarGroupsObservable
                    .observeOnComputation()
                    .map { sidebarGroups ->
                        val items = mutableListOf<ViewTypedItem>()
                        items.addSidebarGroups(sidebarGroups)
                        items
                    }
                    .observeOnMainThread()
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(SimpleObserver())
            }
        }
    }

    // Rebuilds the adapter items from the board's sources.
    internal fun buildSourceItems(response: BoardsResponse) {
        // Only the first board counts. With no board the list is set to empty, clearing any
        // previous rows.
        val rootTopicBoard = response.results.firstOrNull()
        val currentSources = rootTopicBoard?.subsections ?: emptyList()
        val items = mutableListOf<ViewTypedItem>()
        if (rootTopicBoard != null) {
            items.add(
                ActionListItem(
                    activity.getString(R.string.add_sources_row_title),
                    activity.getString(R.string.add_sources_row_description),
                    R.drawable.ic_add_source,
                    {
                        // The picker opens as a new flipper page, and the sheet is expanded so the
                        // picker gets full height.
                        val sectionEditor = EvsaFenSourcesPicker(
                            activity,
                            TopicSectionLoader(this, rootTopicBoard),
                            TopicSectionFilter(currentSources),
                            TocSectionHandler(this, rootTopicBoard)
                        )
                        pushView(sectionEditor.rootView, true)
                    }
                )
            )
            // The sources header and cards are added only when the board has at least one source;
            // otherwise the list holds just the add-sources row.
            if (currentSources.isNotEmpty()) {
                items.add(TitledAction(activity.getString(R.string.source_magazines_title)))
                val sourceItems = currentSources.map { source ->
                    val isUser = source.feedType == "profile"
                    // Each source is resolved to a Section so its author and image can be read.
                    // The image falls back from topicImage to tocSectionRef.image to
                    // tocItem.availableImage.
                    val sourceSection = FlipboardManager.instance().currentUser.getSectionById(
                        source.remoteid, source.feedType, source.title, source.service,
                        null, false
                    )
                    ItemCard(
                        title = source.title,
                        description = sourceSection.authorName,
                        image = sourceSection.topicImage
                            ?: sourceSection.tocSectionRef.image
                            ?: sourceSection.tocItem?.availableImage,
                        placeholderResId = if (isUser) R.drawable.avatar_default else R.drawable.light_gray_box,
                        clipRound = isUser,
                        openItem = {
                            SectionLauncher.fromSection(sourceSection)
                                .launch(activity, "fast_section_switcher")
                        },
                        actionIconResId = R.drawable.dismiss,
                        actionIconTintColorResId = R.attr.buttonReducedContrast,
                        doAction = {
                            editSources(
                                activity, false, source.remoteid,
                                section, rootTopicBoard.version,
                                navFrom,
                                BoardsRefreshHandler(this)
                            )
                        }
                    ) as ViewTypedItem
                }
                // The cards are appended after the header. Each dismiss icon calls editSources
                // with isAdd false and the board's version, and BoardsRefreshHandler receives the
                // response.
                items.addAll(sourceItems)
            }
        }
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /**
     * Written as an extension on the row list so it can append in place. Items without a remoteid
     * are dropped, and a group left empty after that adds no title row at all.
     */
    internal fun MutableList<ViewTypedItem>.addSidebarGroups(sidebarGroups: List<SidebarGroup>) {
        sidebarGroups.forEach { sidebarGroup ->
            val filtered = sidebarGroup.items.filter { it?.remoteid != null }
            if (filtered.isNotEmpty()) {
                var title: String? = sidebarGroup.title
                // Magazines viewed by a non-owner get their "magazines" sidebar group title
                // wrapped in the magazines_by_format string; every other title is used unchanged.
                if (section.isMagazine && !section.isOwnedBy(
                        FlipboardManager.instance().currentUser
                    ) && sidebarGroup.usageType == "magazines"
                ) {
                    title = StringFormatter.format(activity.getString(R.string.magazines_by_format), sidebarGroup.title)
                }
                add(TitledAction(title))
                filtered.map { item ->
                    ItemCard(
                        title = item.title,
                        description = item.description,
                        image = item.image,
                        placeholderResId = R.drawable.light_gray_box,
                        clipRound = false,
                        openItem = OpenItemSectionAction(item, this@FastSectionSwitcher)
                    ) as ViewTypedItem
                }.also { itemCards ->
                    addAll(itemCards)
                }
            }
        }
    }

    /**
     * Reverse animations are set before the displayed child changes, so going back slides in from
     * the start. Children after the first are then removed from the end until only the content
     * guide remains.
     */
    internal fun resetFlipper() {
        viewFlipper.apply {
            setInAnimation(activity, R.anim.slide_in_from_start)
            setOutAnimation(activity, R.anim.slide_out_to_end)
            displayedChild = 0
            while (childCount > 1) {
                removeViewAt(childCount - 1)
            }
        }
    }

    /**
     * The new view is appended last, and displayedChild++ advances to it with forward animations.
     * For example, after a reset the index goes from 0 to 1, which is the view just added.
     */
    internal fun pushView(view: View, expandSheet: Boolean = false) {
        viewFlipper.apply {
            addView(view)
            setInAnimation(activity, R.anim.slide_in_from_end)
            setOutAnimation(activity, R.anim.slide_out_to_start)
            displayedChild++
        }

        if (expandSheet) {
            // Make the bottom sheet expanded.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * setContentView attaches the flipper only here, so the sheet is empty before show() runs. The
     * usage event is submitted after the dialog is shown.
     */
    fun show() {
        dialog.apply {
            setContentView(viewFlipper)
            dismissWithAnimation = true
            setCanceledOnTouchOutside(true)
            show()
        }
        UsageEventFactory.createSectionEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            section
        ).submit()
    }
}
