/*
 * Models one feed: a TocSection descriptor, a Meta object loaded lazily from SectionCache, the
 * items held in memory, the sidebar groups, and the cover and toc items picked from those items.
 * Items arrive from the item-based constructors, from the cache through itemsObservable or
 * loadItems, or from callers of setItems. setItems adds the previous items to the known-item
 * history, registers the new ones and recomputes the cover and single-author state; pickTocItem
 * and refreshTocItem then choose the preview item. Changes are announced three ways: notify for
 * ContentModel observers, the per-instance updates and metaEventBus states, and one
 * companion-level sectionEvents state shared by every Section. Saving uses two flags that
 * saveIfModified consumes: meta.modified persists the section through the user session, and
 * saveRequested writes the items to SectionCache.
 */
package flipboard.service

import android.text.TextUtils
import android.util.Log
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import experiments.NglExperiment
import features.RefreshSettings
import flipboard.gui.section.tocImage
import flipboard.io.SectionCache
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.toValidItem
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.util.FlipLog
import base.BaseModel
import json.JsonSerializer
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.rxjava3.core.Observable
import rx.ConflatedState
import util.Optional2
import rxutil.EmptyObserver
import rx.bindTo
import util.ContentModel
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import util.urlDecode

/**
 * Holds the metadata needed to build a feed.
 */
class Section(tocSection: TocSection) : ContentModel<Section, Section.UpdateType, Any>(),
    RecordRef {

    /**
     * The descriptor behind most getters below: remote id, feed type, titles, image, service,
     * privacy flag and owner user id.
     */
    private var tocSection: TocSection = tocSection
    internal var sectionName: String? = null
    internal var sectionDescription: String? = null
    internal var adMetrics: AdMetricValues? = null
    internal var extras: Map<String, Any>? = null
    /**
     * Only stored and read through setBypassCache and isBypassCache; the JVM transient flag keeps
     * it out of Java serialization.
     */
    @Transient
    private var bypassCache: Boolean = false
    internal var searchQuery: String? = null

    /**
     * feed item containing cover image to show before items have loaded
     */
    internal var tocItem: FeedItem? = null

    /**
     * feed item containing main cover, if this is a magazine or booklet
     */
    internal var coverItem: FeedItem? = null

    internal var lastCover: FeedItem? = null

    private var itemSection: Boolean = false

    /** True while loading items for this section.  */
    private val loading = AtomicBoolean()

    private var localSection: Boolean = false

    /**
     * true if the items of this section need to be stored
     */
    private var saveRequested: Boolean = false

    /** true if the toc item has to be picked again  */
    internal var forceTocRefresh: Boolean = false
    /** true if all items are written by the same author  */
    private var singleAuthor: Boolean = false
    private var hidden: Boolean = false
    internal var contributors: List<Commentary>? = null

    // hydrated from DataHolder instead of persisting in json:
    internal var numericId: Int = 0
    private var position: Int = 0

    internal var sortIndex: Int = 0
    private var pinnedItemId: String? = null
    private var flagged: Boolean = false
    private var selected: Boolean = false

    /** this set grows monotonically with all known items, ads excluded  */
    private var knownItems: Set<FeedItem> = emptySet()
    /**
     * Set to the current time by markSaveRequested, whether the request is being raised or
     * cleared.
     */
    private var lastUpdateMillis: Long = 0

    private var followable: Boolean = true

    /**
     * Per-instance conflated state of feed updates; the eventBus property near the end of the
     * class returns this same object.
     */
    val updates: ConflatedState<FeedUpdate> = ConflatedState()

    internal var style: String? = null
    private var remoteIdOverride: String? = null

    /**
     * Starts as an empty list, as clearItems also leaves it; sidebarGroupsObservable treats an
     * empty list like null and goes to the cache.
     */
    internal var sidebarGroups: List<SidebarGroup>? = ArrayList(4)

    /**
     * The first read of meta loads the stored Meta from SectionCache, or creates a new Meta when
     * none is stored. Constructors that write meta fields therefore run that cache read while the
     * object is still being built.
     */
    private val metaHolder: Lazy<Meta> = lazy { SectionCache.getMeta(this) ?: Meta() }

    /**
     * Assigned only in setItems, so every replacement goes through the known-item bookkeeping,
     * store registration and cover recomputation there.
     */
    var items: List<FeedItem> = emptyList()
        private set

    /**
     * Emptied on every setItems call, so it never outlives the list it was built from.
     */
    val visibleItems: MutableList<FeedItem> = ArrayList()

    /** true for sections that were built from items and are not refreshed from the network  */
    var isUpdatingNow: Boolean = false
        private set

    private var pendingLoad: List<Any> = emptyList()

    /**
     * Runs before any secondary constructor body, so a descriptor with no service takes its remote
     * id as service; most secondary constructors then overwrite it, for example with "flipboard"
     * when no service is given.
     */
    init {
        if (this.tocSection.service == null) {
            this.tocSection.service = this.tocSection.remoteid
        }
    }

    /**
     * Sidebar "group" items that arrived before a group with their id existed; handleSidebarItem
     * retries them when the "EOS" item arrives.
     */
    private val pendingSidebarItems = mutableListOf<FeedItem>()

    /**
     * A null service becomes "flipboard"; title is copied from sectionTitle so both title fields
     * hold the same text.
     */
    constructor(sectionId: String, feedType: String?, sectionTitle: String?, service: String?, image: String?,
                _private: Boolean) : this(TocSection(sectionId, feedType)) {
        tocSection.sectionTitle = sectionTitle
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = image
        tocSection._private = _private
        tocSection.service = service ?: "flipboard"
    }

    /**
     * The search result's remote id is turned into a string for the descriptor; the title fills
     * both title fields.
     */
    constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString(), item.feedType)) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.title
        tocSection.imageUrl = item.imageURL
        tocSection.service = item.service
    }

    /**
     * The feed type is taken only when the drawer item is a ConfigSection, otherwise it stays
     * null. Writing meta.numbered loads meta and marks it modified when the value differs from the
     * default false.
     */
    constructor(item: ContentDrawerListItemSection) : this(
        TocSection(item.remoteid.toString(), (item as? ConfigSection)?.feedType)
    ) {
        tocSection.title = item.title
        tocSection.sectionTitle = item.sectionTitle ?: tocSection.title
        tocSection.imageUrl = item.imageURL
        tocSection._private = item._private
        meta.numbered = item.enumerated
        tocSection.service = item.service ?: "flipboard"
    }

    /**
     * The link's canAddToFlipboard flag goes into meta, where canShowFollow reads it.
     */
    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid, link.feedType)) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = link.image?.getImage()
        tocSection._private = link._private
        tocSection.isFollowingAuthor = link.isFollowingAuthor
        tocSection.userid = link.userID
        tocSection.service = link.service
        meta.canAddToFlipboard = link.canAddToFlipboard
    }

    /**
     * Topic sections keep the privacy flag the descriptor starts with.
     */
    constructor(topicInfo: TopicInfo) : this(TocSection(topicInfo.remoteid, topicInfo.feedType)) {
        tocSection.title = topicInfo.title
        tocSection.sectionTitle = tocSection.title
        tocSection.service = topicInfo.service
    }

    /**
     * The caller supplies the display title; the service is fixed to "flipboard" and the section
     * is never private.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid, frs.feedType)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = "flipboard"
        tocSection._private = false
    }

    /**
     * The remote id is the service name itself, or an empty string when the account has none; the
     * title is the name of the matching configured service.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        tocSection.sectionTitle = FlipboardManager.instance.findConfigService(us.service).name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection._private = true
    }

    /**
     * The remote id is the user service's profile section id, then the user service name, then the
     * account's service; the non-null assertion throws when all three are null. Only a "flipboard"
     * user service gets the "profile" feed type.
     */
    constructor(account: Account) : this(
        TocSection(
            (account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service)!!,
            if (account.userService?.service == "flipboard") "profile" else null
        )
    ) {
        // Both branches make the section private and use the account name as title; only the
        // user-service branch stores a source URL in meta.
        val userService = account.userService
        if (userService != null) {
            tocSection.service = userService.service
            tocSection.title = account.name
            tocSection.imageUrl = userService.profileImageUrl
            tocSection._private = true
            meta.sourceURL = userService.profileSection?.sourceURL
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.profileImageUrl
            tocSection._private = true
        }
    }

    /**
     * A one-item section built in memory: the item id must not be null. Marking it local and
     * isUpdatingNow keeps observeUpdates from starting a network refresh and makes canShowFollow
     * and canUnfollow false.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        setItems(mutableListOf(item))
        localSection = true
        isUpdatingNow = true
    }

    /**
     * The section shows the children of the item, copied into a new list; an item with no children
     * gives an empty section. The cover image comes from the primary item's author image.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(
        item.id!!, item.feedType, item.title, item.service, primaryItem.authorImage?.getImage(), false
    ) {
        // Children are copied before the loop below edits their source URLs, so the parent's list
        // object is not what the section holds.
        setItems(item.items?.let { ArrayList(it) } ?: emptyList())
        // items without their own source url inherit the one of the parent item
        items.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
        localSection = true
        isUpdatingNow = true
    }

    /**
     * A local section from a ready list of items; the sidebar groups are replaced only when a
     * non-null list is passed.
     */
    constructor(sectionId: String, feedType: String?, sectionTitle: String, items: List<FeedItem>,
                sidebar: List<SidebarGroup>?) : this(sectionId, feedType, sectionTitle, null, null, false) {
        setItems(items)
        localSection = true
        isUpdatingNow = true
        if (sidebar != null) {
            sidebarGroups = sidebar
        }
    }

    /**
     * if this is a special carousel feed, section properties might be different from the raw tocSection
     *
     * @return name for display in ui
     */
    val title: String?
        get() = when {
            // Cover stories use a localized string and the three social-network remote ids get
            // fixed labels; every other section shows its title, falling back to sectionTitle.
            isCoverStoriesFeed -> FlipboardManager.instance.appContext.getString(flipboard.core.R.string.vertical_group_for_you)
            queryRemoteId() == "bluesky" -> "Bluesky (beta)"
            queryRemoteId() == "pixelfed" -> "Pixelfed (beta)"
            queryRemoteId() == "mastodon" -> "Mastodon (beta)"
            else -> (tocSection.title ?: tocSection.sectionTitle)
        }

    /** strip off prefix string and return the remaining part of the string as board id  */
    @get:JvmName("boardIdValue")
    val boardId: String
        get() = tocSection.boardId ?: urlDecode(tocSection.remoteid.removePrefix("auth/flipboard/board%2F"))

    /**
     * if this section represents a video feed
     */
    val isVideoFeed: Boolean
        get() = queryRemoteId().startsWith("flipboard/list%2Fvideos%2F") || meta.videoIcon

    /**
     * Matches both the plain and the "auth/" form of the thanks feed ids.
     */
    val isThanksFeed: Boolean
        get() = queryRemoteId().startsWith("thanks") || queryRemoteId().startsWith("auth/thanks")

    /**
     * A substring test, so the likes feed matches with or without the "auth/" prefix.
     */
    val isLikesFeed: Boolean
        get() = queryRemoteId().contains("flipboard/curator%2Flikes")

    /*
    Emits a start marker, a cached marker, one update per item and an end marker
    */
    fun observeUpdates(): Observable<FeedUpdate> {
        // The concatenation below always emits, in order, one Started marker, one Cached marker,
        // one Items update per item, and one Empty marker.
        val start: Observable<FeedUpdate> = Observable.just(FeedUpdate.Started(false))
        val cached: Observable<FeedUpdate> = Observable.just(FeedUpdate.Cached(false))
        // The itemsObservable getter runs now, when observeUpdates is called, so whether the
        // memory copy or the cache is used depends on the items held at call time, not at
        // subscription time.
        val mainUpdates: Observable<FeedUpdate> = itemsObservable.map { itemsToEmit: List<FeedItem> ->
            if (getTocItem() == null && itemsList.isNotEmpty()) {
                // A missing toc item is picked from the loaded items before the refresh decision,
                // so needsTocItem below sees the result.
                refreshTocItem()
            }
            // Sections built locally (isUpdatingNow) and offline devices never start a refresh
            // from here.
            val needsUpdateNow: Boolean = (!isUpdatingNow) && FlipboardManager.instance.networkManager.isConnected()

            val emptyOrMissingTocItem: Boolean = itemsToEmit.isEmpty() || needsTocItem()
            // A refresh starts when either the list is empty or a toc item is still needed.
            // Example: 0 cached items while online and not updating gives true for both checks, so
            // FeedUpdater.refreshSection runs while the empty list maps to no Items updates.
            if (needsUpdateNow && emptyOrMissingTocItem) {
                println("Refreshing feed (" + itemsToEmit.isEmpty() + ", " + needsTocItem() + ")")
                FeedUpdater.refreshSection(this, true, isRefreshable)
            }
            // Every update is marked as not load-more, since these are the section's current items
            // rather than a further page.
            val updates: List<FeedUpdate> = itemsToEmit.map { item ->
                FeedUpdate.Items(false, item)
            }
            updates
        }.flatMapIterable { it }

        // The Empty marker follows the item updates even when there were items; concat subscribes
        // to it only after the item stream completes.
        val empty: Observable<FeedUpdate> = Observable.just(FeedUpdate.Empty(false))
        return Observable.concat(listOf(start, cached, mainUpdates, empty))
    }

    /*
    Emits the items of this section, loading them from the cache when none are in memory
   */
    val itemsObservable: Observable<List<FeedItem>>
        get() {
            // Items in memory are emitted as they are; the cache is read only when the list is
            // empty.
            val result: Observable<List<FeedItem>> = if (items.isNotEmpty()) {
                Observable.just(items)
            } else {
                // Loaded cache items become the section's items and the section is no longer
                // treated as local.
                SectionCache.observeItems(this).doOnNext { sectionItems ->
                    setItems(sectionItems)
                    setLocalSection(false)
                }
            }
            return result
        }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setSortIndex(sortIndex: Int) {
        this.sortIndex = sortIndex
    }

    fun getPosition(): Int {
        return position
    }

    fun setNumericId(numericId: Int) {
        this.numericId = numericId
    }

    fun getNumericId(): Int {
        return numericId
    }

    val isLocalSection: Boolean
        get() = localSection

    fun isLocal(): Boolean {
        return localSection
    }

    fun isProvisional(): Boolean {
        return isLocal()
    }

    /** if this section represents a magazine feed, return true  */
    @get:JvmName("isMagazineValue")
    val isMagazine: Boolean
        get() = tocSection.feedType == "magazine"

    val isProfileFeed: Boolean
        get() = tocSection.feedType == "profile"

    @get:JvmName("isBundleFeedValue")
    val isBundleFeed: Boolean
        get() = tocSection.feedType == "bundle"

    /** if this section represents a magazine feed that is not public, return true  */
    val isPrivateMagazine: Boolean
        get() = (isMagazine && meta.magazineVisibility != "public")

    /** if this section represents a magazine feed that is public, return true  */
    val isPublicMagazine: Boolean
        get() = isMagazine && (meta.magazineVisibility == "public")

    /**
     * An exact comparison, so the id without the "auth/" prefix does not count as cover stories.
     */
    val isCoverStoriesFeed: Boolean
        get() = "auth/flipboard/coverstories" == tocSection.remoteid

    val isCoverStories: Boolean
        get() = isCoverStoriesFeed

    /**
     * if this section represents the logged in user's own profile feed
     */
    val isCurrentUserProfile: Boolean
        get() {
            // Only profile feeds can match; a missing user id or "0" never matches, even if the
            // descriptor holds the same value.
            var match = false
            if (isProfileFeed) {
                val userid = FlipboardManager.instance.currentUser.userId
                match = !(userid == null || userid == "0") && userid == tocSection.userid
            }

            return match
        }

    /**
     * by default, service is flipboard
     *
     * @return the service of this section
     */
    fun getService(): String {
        // A section whose descriptor has no service reports "flipboard".
        return tocSection.service ?: "flipboard"
    }

    fun setRemoteIdOverride(remoteIdOverrideIn: String?) {
        this.remoteIdOverride = remoteIdOverrideIn
    }

    fun clearRemoteIdOverride() {
        this.remoteIdOverride = null
    }

    /**
     * The override, when set, takes the place of the descriptor's remote id; clearing it brings
     * the descriptor's id back.
     */
    fun getRemoteIdOverride(): String {
        return remoteIdOverride ?: tocSection.remoteid
    }

    /**
     * The table and numeric id are what RecordRef exposes; the id is the one set by setNumericId,
     * 0 until then.
     */
    override fun getTable(): String = "sections"

    fun getTocSection(): TocSection {
        return tocSection
    }

    override fun getId2(): Int = numericId

    @get:JvmName("metaValue")
    val meta: Meta
        get() = metaHolder.value

    val topicImage: Image?
        get() {
            return meta.topicImage
        }

    /**
     * feed item used for cover data
     */
    fun getTocItem(): FeedItem? {
        return tocItem
    }

    fun getCoverItem(): FeedItem? {
        return coverItem
    }

    /**
     * @return the display name of the author, or the user name when there is none
     */
    fun getAuthorName(): String? {
        // TextUtils.isEmpty treats null and "" alike, so an empty display name also falls back to
        // the user name.
        val meta = meta
        return if (!TextUtils.isEmpty(meta.authorDisplayName)) {
            meta.authorDisplayName
        } else {
            meta.authorUsername
        }
    }

    fun isFollowedAuthor(): Boolean {
        // A numericId other than 0, set when the section is read from its stored row, also counts
        // as followed.
        return hasNumericId() || tocSection.isFollowingAuthor
    }

    /**
     * @return if the user can add items to this section
     */
    fun isCurrentUserContributor(me: UserSession): Boolean {
        // The clauses are alternatives: a magazine the user owns or has among their magazines, one
        // of the three social feeds with a matching account, or a community feed the user is a
        // member of. Because && binds tighter than ||, the community check is the pair
        // isCommunityFeed and meta.isMember.
        return ((isMagazine && (isOwnedBy(me) || me.findMagazineByRemoteId(queryRemoteId()) != null)) ||
                (queryRemoteId() == "bluesky" && me.hasAccountForService("bluesky")) ||
                (queryRemoteId() == "pixelfed" && me.hasAccountForService("pixelfed")) ||
                (queryRemoteId() == "mastodon" && me.hasAccountForService("mastodon")) ||
                isCommunityFeed && meta.isMember)
    }

    /**
     * @return is a profile feed of the flipboard service
     */
    fun isFlipboardProfile(): Boolean {
        // Requires both the "profile" feed type and the "flipboard" service, defaulting applied.
        return isProfileFeed && "flipboard" == getService()
    }

    fun isTopicFeed(): Boolean {
        return tocSection.feedType == "topic"
    }

    @get:JvmName("isBoardFeedValue")
    val isBoardFeed: Boolean
        get() = tocSection.feedType == "board"

    /** a board without a root topic  */
    val isRootlessBoard: Boolean
        get() = tocSection.feedType == "board" && meta.rootTopic == Meta.ROOT_TOPIC_NONE

    /** The feed has no root topic of its own (a custom mix), so ads can't be targeted at one. */
    fun isCustom(): Boolean = meta.rootTopic == null || meta.rootTopic == Meta.ROOT_TOPIC_NONE

    val isEditionFeed: Boolean
        get() = (queryRemoteId().contains("flipboard/edition") || queryRemoteId().contains("flipboard/currentedition"))

    /**
     * Passed to isItemMuted, so muting can be judged differently for cover stories, boards and
     * topics.
     */
    val isSpecialFeed: Boolean
        get() = isCoverStoriesFeed || isBoardFeed || isTopicFeed()

    fun isBlockedAuthor(): Boolean {
        return isProfileFeed && tocSection.isBlockingAuthor
    }

    val isCommunityFeed: Boolean
        get() = tocSection.feedType == "community"

    /** the last page key found among the items, searching from the end  */
    val nextPageKey: String?
        get() {
            // All keys are collected from the last item backwards and the first is returned, which
            // is the key of the last item that has one. Example: items A(k1), B(none), C(k2) give
            // keys [k2, k1] and the result k2.
            val keys: MutableList<String> = ArrayList()
            for (item in items.reversed()) {
                item.nextPageKey?.let {
                    keys.add(it)
                }
            }
            return keys.firstOrNull()
        }

    val isPersonalizeShown: Boolean
        get() {
            val personalizeShown: Boolean
            if (isCoverStoriesFeed) {
                // Cover stories follow a config switch or the internal-package check; topics and
                // boards need a Flipboard account; every other feed type returns false.
                personalizeShown = ConfigSettingStore.getConfig().enablePersonalizeForYou || FlipboardManager.instance.hasInternalPackage()
            } else {
                personalizeShown = (isTopicFeed() || isBoardFeed) && !FlipboardManager.instance.currentUser.isFlipboardAccountMissing
            }
            return personalizeShown
        }

    val isHidden: Boolean
        get() = hidden

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    fun isDynamicAggregate(): Boolean {
        // Needs the meta's dynamicFeed flag and, in addition, either the today flag on the
        // descriptor or an edition remote id.
        return meta.dynamicFeed && (tocSection.isTodayFeed || isEditionFeed)
    }

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }

    var loadingState: Boolean
        get() = loading.get()
        set(loading) {
            // getAndSet returns the previous value, so IN_PROGRESS is sent only when the state
            // flips. Setting true twice sends one notification; setting false afterwards sends a
            // second.
            if (this.loading.getAndSet(loading) != loading) {
                notify(Section.UpdateType.IN_PROGRESS, loading)
            }
        }

    fun setForceTocRefresh(forceTocRefresh: Boolean) {
        this.forceTocRefresh = forceTocRefresh
    }

    fun getContentService2(): String {
        return meta.contentService ?: getService()
    }

    /**
     * The likes feed is excluded only in its exact "auth/" form.
     */
    fun canFollow(): Boolean = followable && queryRemoteId() != "auth/flipboard/curator%2Flikes"

    fun setItems(items: List<FeedItem>) {
        // The outgoing items go into knownItems first, so getItemById can still find items from
        // earlier loads after this list replaces them.
        addKnownItems(this.items)
        for (item in items) {
            // Every new item is registered with SectionItemStore, which getItemById falls back to.
            SectionItemStore.register(this, item)
        }
        this.items = items
        // Also sets coverItem to the first valid section cover, so it must run after items is
        // assigned.
        updateSingleAuthor()
        visibleItems.clear()
        // Only the first pinned item is used; when none is pinned, the pinned id from before is
        // left as it is.
        val pinnedItem: FeedItem? = items.find { it.pinned }
        pinnedItem?.let {
            setPinnedItemId(it.id)
        }
    }

    val itemsList: List<FeedItem>
        get() = items

    @get:JvmName("isEditableValue")
    val isEditable: Boolean
        get() = !isLocalSection && !isHidden

    /**
     * Returns whether a toc item was picked from this item; false for invalid, muted, imageless
     * items, and for groups without a pickable child.
     */
    fun pickTocItem(item: FeedItem?): Boolean {
        var pickedTocItem = false
        // A usable candidate needs a type and an id and must be neither a section cover nor a
        // sidebar item.
        if (item?.type != null && !item.isSelreDex && !item.isSidebar && item.id != null) {
            if (isMutedItem(item)) {
                if (log.isEnabled) {
                    Log.d(if (log == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "not picking item as toc item, is muted: $item")
                }
            } else {
                // find calls pickTocItem on each child, so the first pickable child is set as toc
                // item as a side effect and the search stops there; the group itself is not
                // stored.
                if (item.isGroup) {
                    val targetTocItem = item.items?.find { target ->
                        pickTocItem(target)
                    }

                    if (targetTocItem == null) { // there is not suitable toc item
                        return false
                    }
                } else {
                    // A non-group item needs either a toc image or an image URL.
                    if (tocImage(item) == null && item.imageUrl == null) {
                        return false
                    }
                    val oldItem = tocItem
                    setTocItem(item)
                    // NEW_TOC_ITEM is sent only when the item differs from the previous one, but
                    // the method returns true either way.
                    if (oldItem == null || oldItem != item) {
                        if (log.isEnabled) {
                            Log.d(if (log == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "NEW TOC ITEM for " + queryRemoteId() + ": old=%" + oldItem?.id + " new=" + item.id)
                        }
                        notify(Section.UpdateType.NEW_TOC_ITEM, tocItem)
                    }
                }
                pickedTocItem = true
            }
        } else {
            if (log.isEnabled) {
                Log.d(if (log == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "item is not valid for picking as tocItem: $item")
            }
        }
        return pickedTocItem
    }

    fun observeMetrics(type: String): Observable<Optional2<Metric>> {
        // Each emission of the sidebar groups is mapped, on the computation scheduler, to the
        // metric of the given type.
        return sidebarGroupsObservable.observeOnComputation().map(MetricTypeFinder(type))
    }

    /**
     * @return the sidebar groups held in memory
     */
    fun getSidebarGroups(): List<SidebarGroup>? {
        return sidebarGroups
    }

    /**
     * @return the sidebar groups, loaded from the cache when none are in memory
     */
    val sidebarGroupsObservable: Observable<List<SidebarGroup>>
        get() {
            val groups = sidebarGroups
            // Groups held in memory are delivered on the main thread; a null or empty list is read
            // from the cache and stored here, without that thread switch.
            val groupsObservable: Observable<List<SidebarGroup>> = if (groups != null && groups.isNotEmpty()) {
                Observable.just(groups).observeOnMainThread()
            } else {
                SectionCache.observeSidebar(this).map { loadedGroups: List<SidebarGroup> ->
                    sidebarGroups = loadedGroups
                    loadedGroups
                }
            }
            return groupsObservable
        }

    /**
     * @param item sidebar item carrying groups, a single group or the end of the sidebar data
     */
    fun handleSidebarItem(item: FeedItem) {
        // A "sidebar" item replaces all groups and updates the profile link in meta; a missing
        // groups list becomes an empty list.
        if (item.sidebarType == "sidebar") {
            sidebarGroups = item.groups?.let { ArrayList(it) } ?: emptyList()
            meta.profileSectionLink = item.profileSectionLink
            // Without a profile link, or when the link does not say, federation is recorded as
            // false.
            meta.isProfileFederated = item.profileSectionLink?.apEnabled ?: false
            // Writes the meta changes above only if they actually changed a value, since meta
            // setters mark it modified only then.
            saveIfModified()
        } else if (item.sidebarType == "group") {
            // A group item is merged into the existing group with its id; if none exists yet, it
            // waits in pendingSidebarItems.
            if (mergeSidebarGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            // On "EOS", waiting group items are merged again, now that a later "sidebar" item may
            // have brought their groups.
            for (groupItem in pendingSidebarItems) {
                mergeSidebarGroup(groupItem)
            }
            // Items whose group still did not exist are dropped here, not kept for a later EOS.
            pendingSidebarItems.clear()
            notify(Section.UpdateType.NEW_SIDEBAR_DATA, null)
            // Observers are told about the new sidebar before the groups are written to the cache.
            SectionCache.saveSidebar(this)
        }
    }

    /** Tells the pages to lay out the sidebar groups again (after the prominence override changed). */
    fun reapplySidebar() {
        notify(Section.UpdateType.NEW_SIDEBAR_DATA, null)
    }

    fun setLastUpdateTime(lastUpdateTime: Long) {
        meta.lastUpdateTime = lastUpdateTime
        // The MetaEvent is posted even when the time equals the stored one, although meta is then
        // not marked modified.
        metaEventBus.post(MetaEvent(this))
    }

    /** Changes of this feed's meta (new content fetched). */
    @Transient
    val metaEventBus: ConflatedState<MetaEvent> = ConflatedState()

    /**
     * Carries the section so listeners can read its meta; isDynamicSection reads the dynamicFeed
     * flag at the moment it is asked.
     */
    class MetaEvent(val section: Section) {
        /** The feed's content is made on the server for each fetch (today / edition feeds). */
        val isDynamicSection: Boolean get() = section.meta.dynamicFeed
    }

    /** An item of a section was shown, hidden or dismissed by the user. */
    class SectionItemEvent(val section: Section, val item: FeedItem, private val dismissed: Boolean) {
        fun isDismissed(): Boolean = dismissed
    }

    /**
     * A section that was never updated reports 0.
     */
    val lastUpdateTime: Long
        get() = meta.lastUpdateTime ?: 0

    fun setStyle(style: String?) {
        this.style = style
    }

    fun hasStyle(style: String): Boolean {
        return style == this.style
    }

    fun setContributors(contributors: List<Commentary>?) {
        this.contributors = contributors
    }

    fun getContributors(): List<Commentary>? {
        return contributors
    }

    /**
     * Without a cover item only the save, toc refresh and notifications below take place.
     */
    fun setMainItemOnCover(mainItem: FeedItem) {
        val cover = coverItem
        if (cover != null) {
            cover.mainItem = mainItem
            cover.coverImage = mainItem.coverImage
            // applyCoverItem may reject the edited cover; it then stays set as coverItem from
            // before.
            applyCoverItem(cover)
        }

        // Raising the request before saveIfModified makes that call write the items to the cache
        // synchronously.
        markSaveRequested(true)
        saveIfModified()
        refreshTocItem()
        // NEW_TOC_ITEM goes out with no argument even if refreshTocItem already sent one, and
        // END_UPDATE closes the change with true.
        notify(Section.UpdateType.NEW_TOC_ITEM, null)
        notify(Section.UpdateType.END_UPDATE, true)
    }

    fun markSaveRequested(requested: Boolean) {
        // The timestamp is taken whether the request is being raised or cleared.
        lastUpdateMillis = System.currentTimeMillis()
        saveRequested = requested
    }

    /**
     * Clears the request and writes the items without the synchronous flag, whatever the request
     * state was.
     */
    fun resetSynced() {
        saveRequested = false
        SectionCache.saveItems(this, false)
    }

    fun getSortIndex(): Int {
        return sortIndex
    }

    val partnerId: String?
        get() = meta.partnerId

    val noItemsText: String?
        get() = meta.noItemsText

    fun queryRemoteId(): String {
        return tocSection.remoteid
    }

    /**
     * True when forced through forceTocRefresh or when no toc item has been picked.
     */
    fun needsTocItem(): Boolean {
        return forceTocRefresh || tocItem == null
    }

    fun getSectionName(): String? {
        return sectionName
    }

    fun setSectionName(sectionName: String?) {
        this.sectionName = sectionName
    }

    fun getSectionDescription(): String? {
        return sectionDescription
    }

    /**
     * Groups are flattened one level: a group's children stand in for it in the search list and
     * the group itself is left out.
     */
    fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? {
        val items: MutableList<FeedItem> = ArrayList()
        for (parentItem in this.items) {
            if (parentItem.items != null) {
                items.addAll(parentItem.items!!)
            } else {
                items.add(parentItem)
            }
        }
        val position = items.indexOf(item)
        // Position 0 has nothing before it and -1 means the item is not in the list; both give
        // null.
        if (position > 0 && position <= items.size) {
            val prevItems = items.subList(0, position)
            // The sub-list is a view of the local flattened list, so reversing it puts the nearest
            // earlier item first.
            prevItems.reverse()
            for (prevItem in prevItems) {
                // A match must have the requested type and pass toValidItem(false).
                if (prevItem.isType(type) && prevItem.toValidItem(false) != null) {
                    return prevItem
                }
            }
        }
        return null
    }

    fun findNextItemOfType(item: FeedItem, type: String): FeedItem? {
        val items: MutableList<FeedItem> = ArrayList()
        for (parentItem in this.items) {
            if (parentItem.items != null) {
                items.addAll(parentItem.items!!)
            } else {
                items.add(parentItem)
            }
        }
        val position = items.indexOf(item)
        // Needs at least one item after the given one; the search runs forward from the next
        // position.
        if (position >= 0 && position + 1 < items.size) {
            val nextItems = items.subList(position + 1, items.size)
            for (nextItem in nextItems) {
                if (nextItem.isType(type) && nextItem.toValidItem(false) != null) {
                    return nextItem
                }
            }
        }
        return null
    }

    fun isOwnedBy(user: UserSession): Boolean {
        return isOwnUserId(user.userId)
    }

    fun isOwnedBy(userId: String?): Boolean = isOwnUserId(userId)

    fun isOwnUserId(userId: String?): Boolean {
        // A null user id or "0" never owns a section, so a descriptor with user id "0" is owned by
        // nobody.
        return userId != null && userId != "0" && userId == tocSection.userid
    }

    private fun currentUser(): UserSession {
        return FlipboardManager.instance.currentUser
    }

    private fun hasNumericId(): Boolean {
        return numericId != 0
    }

    val userId: String?
        get() = tocSection.userid

    val feedType: String?
        get() = tocSection.feedType

    val imageUrl: String?
        get() = tocSection.imageUrl

    /**
     * Reads the descriptor's flag, set by most constructors (true for account-based and item-based
     * sections).
     */
    fun isPrivate(): Boolean {
        return tocSection._private
    }

    fun getAdMetrics(): AdMetricValues? {
        return adMetrics
    }

    fun setSectionDescription(sectionDescription: String?) {
        this.sectionDescription = sectionDescription
    }

    fun setExtras(extras: Map<String, Any>?) {
        this.extras = extras
    }

    fun getExtras(): Map<String, Any>? {
        return extras
    }

    fun setAdMetrics(value: AdMetricValues?) {
        this.adMetrics = value
    }

    fun setBypassCache(bypassCache: Boolean) {
        this.bypassCache = bypassCache
    }

    fun isBypassCache(): Boolean {
        return bypassCache
    }

    fun setSearchQuery(searchQuery: String?) {
        this.searchQuery = searchQuery
    }

    fun getSearchQuery(): String? {
        return searchQuery
    }

    fun setFlagged(flagged: Boolean) {
        this.flagged = flagged
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun isSelected(): Boolean {
        return selected
    }

    /**
     * The event goes to the bus shared by every Section, and observeIsPinned filters it by remote
     * id.
     */
    fun setPinnedItemId(pinnedItemId: String?) {
        this.pinnedItemId = pinnedItemId
        sectionEvents.push(SectionEvent.PinnedItem(this, pinnedItemId))
    }

    fun clearPinnedItemId() {
        pinnedItemId = null
        sectionEvents.push(SectionEvent.PinnedItem(this, null))
    }

    /**
     * @return emits whether the item with the given id is the pinned item, as long as the view is attached
     */
    fun observeIsPinned(bindToView: View, itemId: String?): Observable<Boolean> {
        // Events from any Section with the same remote id count, so two instances of one feed see
        // each other's pin changes.
        val pinnedEvents: Observable<SectionEvent> = sectionEvents.observe().filter { it is SectionEvent.PinnedItem && isSameRemoteSection(it.section) }
        // The observable is bound to the view and starts with the current pinned id, so a
        // subscriber gets a value at once before any change.
        return pinnedEvents.bindTo(bindToView).observeOnMainThread()
            .startWithItem(SectionEvent.PinnedItem(this, pinnedItemId)).map(DataIdMatcher(itemId))
    }

    val tocSectionRef: TocSection
        get() = tocSection

    /**
     * A group is replaced by its first child, one level deep; an empty or childless group stays as
     * the toc item.
     */
    fun setTocItem(item: FeedItem?) {
        tocItem = item
        if (tocItem != null && tocItem!!.isGroup) {
            val items = tocItem!!.items
            if (items != null) {
                val firstItem = items.firstOrNull()
                if (firstItem != null) {
                    tocItem = firstItem
                }
            }
        }
    }

    /**
     * Compares the raw remote ids, without the "auth/" normalisation that isSameRemoteId applies.
     */
    fun isSameRemoteSection(s: Section): Boolean {
        return tocSection.remoteid == s.tocSection.remoteid
    }

    fun matchesLink(link: FeedSectionLink?): Boolean {
        if (link?.remoteid != null) {
            if (matchesRemoteId(link.remoteid)) {
                return true
            }
        }
        return false
    }

    /** compares the id with the remote id, also with an "auth/" prefix added  */
    fun matchesRemoteId(id: String): Boolean {
        // Only an id lacking the prefix is retried with it. Example: "flipboard/x" matches a
        // remote id "auth/flipboard/x"; "auth/flipboard/x" does not match a remote id
        // "flipboard/x".
        val matches = id == tocSection.remoteid
        return if (!matches && !id.startsWith("auth/")) "auth/$id" == tocSection.remoteid else matches
    }

    val isItemSection: Boolean
        get() = itemSection

    fun setItemSection(itemSection: Boolean) {
        this.itemSection = itemSection
    }

    /** position of the item in the flattened item list, or of the group that contains it  */
    fun indexOfItem(feedItem: FeedItem): Int {
        // The list is flattened with expandItem, so plain groups are replaced by their children
        // while carousels and disco mods stay whole.
        val flattened: MutableList<FeedItem> = ArrayList()
        for (item in items) {
            flattened.addAll(expandItem(item))
        }
        // Example: items A, carousel G(x, y) and group H(p, q) flatten to [A, G, p, q]; q is at 3.
        val index = flattened.indexOf(feedItem)
        if (index >= 0) {
            return index
        }
        // Not found directly, the item is looked for inside the whole groups kept in the flat
        // list; x is found in G, so the result is 1.
        var position = 0
        for (item in flattened) {
            if (item.items?.contains(feedItem) == true) {
                return position
            }
            position++
        }
        return -1
    }

    /** group items are expanded into their children, unless they are disco mods or carousels  */
    private fun expandItem(feedItem: FeedItem): List<FeedItem> {
        // Only plain "group" items are opened; a group without children stays as itself.
        if (!feedItem.isDiscoMod && feedItem.type == "group") {
            val preferredLayoutStyle = feedItem.customizer?.customizations?.franchise?.preferredLayoutStyle
            if (preferredLayoutStyle != "carousel") {
                return feedItem.items ?: listOf(feedItem)
            }
        }
        return listOf(feedItem)
    }

    /**
     * Synchronized so concurrent calls do not lose each other's additions to the set being
     * replaced.
     */
    @Synchronized
    fun addKnownItems(addItems: List<FeedItem>) {
        if (addItems.isNotEmpty()) {
            // Items that hold an ad are left out; the set collapses duplicates by FeedItem
            // equality, so known items grow but never repeat.
            knownItems = knownItems + addItems.filter { it.adHolder?.ad == null }
        }
    }

    /** true if there are items besides section covers and all of them are muted  */
    fun areAllItemsMuted(): Boolean {
        // Section covers do not count; with no other items the result is false rather than true.
        val contentItems = items.filter { !it.isSelreDex }
        return contentItems.isNotEmpty() && contentItems.all { isMutedItem(it) }
    }

    fun isMutedItem(item: FeedItem): Boolean {
        return currentUser().isItemMuted(item, isSpecialFeed)
    }

    /**
     * none stops at the first item for which pickTocItem succeeds; only when no item succeeds is
     * the toc item cleared and NEW_TOC_ITEM sent with null.
     */
    fun refreshTocItem() {
        if (items.none { pickTocItem(it) }) {
            setTocItem(null)
            notify(Section.UpdateType.NEW_TOC_ITEM, null)
        }
    }

    fun canEditProfile(): Boolean {
        // Only Flipboard profiles can be edited here; a "privateProfile" style allows it at once.
        if (isFlipboardProfile()) {
            return if (hasStyle("privateProfile")) {
                true
            } else {
                val groups = sidebarGroups ?: listOf()
                // Otherwise any render hint with style "profile" and type "pageboxProfile" on a
                // profile the current user does not own decides it.
                val editGroup = groups.asSequence().flatMap { it.renderHints.asSequence() }.filter { hints ->
                    (hints.style == "profile") &&
                            (hints.type == "pageboxProfile") &&
                            !isOwnedBy(FlipboardManager.instance.currentUser)
                }.any()
                editGroup
            }

        }
        return false
    }

    /**
     * All checks must hold: not built locally, followable, meta allowing adding, not owned, not
     * one of the user's magazines, not a private profile or blocked author, and neither a board
     * nor cover stories.
     */
    fun canShowFollow(user: UserSession): Boolean {
        val isPrivateProfile = hasStyle("privateProfile")
        val isUserMagazine = isMagazine && user.findMagazineByRemoteId(queryRemoteId()) != null
        return !isUpdatingNow && canFollow() && meta.canAddToFlipboard && !isOwnedBy(user) && !isUserMagazine &&
                !isPrivateProfile && !isBlockedAuthor() && !isBoardFeed && !isCoverStoriesFeed
    }

    /**
     * Owned sections, the user's own magazines, non-public magazines and locally built sections
     * cannot be unfollowed.
     */
    fun canUnfollow(user: UserSession): Boolean {
        val isPrivateMag = isMagazine && user.findMagazineByRemoteId(queryRemoteId()) != null
        return !isOwnedBy(user) && !isPrivateMag && !isPrivateMagazine && !isUpdatingNow
    }

    fun setLocalSection(local: Boolean) {
        localSection = local
    }

    val isSingleAuthor: Boolean
        get() = singleAuthor

    fun getProminenceOverride(): String? {
        // The descriptor's own override wins; the user's saved state is read only when the
        // descriptor has none.
        return tocSection.prominenceOverrideType
            ?: FlipboardManager.instance.currentUser.getUserState()?.state?.data?.prominenceOverrideType
    }

    val isTodayDynamic: Boolean
        get() = meta.dynamicFeed && tocSection.isTodayFeed

    /**
     * Always true when the refresh setting asks for it; otherwise bundles, video feeds and feeds
     * with an NGL config are refreshable.
     */
    @get:JvmName("isRefreshableValue")
    val isRefreshable: Boolean
        get() = RefreshSettings.alwaysRefresh() || isBundleFeed || isVideoFeed || nglFeedConfig != null

    val nglFeedConfig: NglFeedConfig?
        get() {
            // With the experiment off no config is searched, so the result is null; otherwise the
            // first config whose remote ids contain this section's id is returned.
            val configs = if (!NglExperiment.isEnabled()) emptyList() else ConfigSettingStore.getConfig().getNGLFeedConfigs()
            return configs.firstOrNull { it.remoteIds.contains(queryRemoteId()) }
        }

    fun loadItems(): List<FeedItem> {
        // The cache is read synchronously only when nothing is in memory; an empty cache leaves
        // the list empty and the toc item unset.
        if (items.isEmpty()) {
            setItems(SectionCache.readItems(this))
            if (tocItem == null) {
                refreshTocItem()
            }
        }
        return items
    }

    fun save() {
        saveIfModified()
    }

    fun clearItems() {
        // Nothing is cleared while a load is running, so an update in progress does not lose its
        // items.
        if (!loadingState) {
            setItems(emptyList())
            coverItem = null
            lastCover = null
            // The sidebar goes back to an empty list, which makes sidebarGroupsObservable read the
            // cache again.
            sidebarGroups = ArrayList(4)
            // With no items, refreshTocItem clears the toc item and sends NEW_TOC_ITEM with null.
            refreshTocItem()
            SectionCache.clearSection(this)
        }
    }

    /**
     * The two flags are handled separately: meta changes persist the section through the user
     * session, a save request writes the items to the cache.
     */
    fun saveIfModified(sync: Boolean = true) {
        if (meta.modified) {
            if (log.isEnabled) {
                Log.d(if (log == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name, "save section $this")
            }
            // The Saved event is pushed before the background persist runs.
            sectionEvents.push(SectionEvent.Saved(this))
            FlipboardManager.instance.runInBackground {
                currentUser().persistSection(this)
            }
            // The flag is lowered right after the background task is queued, so later meta changes
            // raise it again for the next save.
            meta.modified = false
        }
        // sync is passed through to SectionCache; save and setMainItemOnCover use the default
        // true.
        if (saveRequested) {
            SectionCache.saveItems(this, sync)
            saveRequested = false
        }
    }

    /** finds the item among the section's items and all items it has held before  */
    fun getItemById(itemId: String?): FeedItem? {
        // A null id finds nothing and does not load items.
        if (itemId == null) {
            return null
        }
        // Loads items from the cache when none are in memory, so a lookup works before the feed
        // was opened.
        loadItems()
        // Current items are searched before earlier ones from knownItems; the first match wins.
        val item = (items.asSequence() + knownItems.asSequence()).mapNotNull { findItemById(it, itemId) }.firstOrNull()
        // SectionItemStore is asked by remote id only when no held item matches.
        return item ?: SectionItemStore.find(queryRemoteId(), itemId)
    }

    /** searches the item, its primary and original item, its children, referred and similar items  */
    private fun findItemById(item: FeedItem, itemId: String): FeedItem? {
        // A group is matched by its own id first, then its children are searched depth first,
        // stopping at the first hit.
        return if (item.isGroup) {
            if (item.id != null && item.id == itemId) {
                item
            } else {
                var result: FeedItem? = null
                item.items?.let { children ->
                    for (child in children) {
                        result = findItemById(child, itemId)
                        if (result != null) {
                            break
                        }
                    }
                }
                result
            }
        } else {
            // Only the first branch whose condition holds runs: own id, primary item, the
            // primary's original, then children.
            when {
                item.id != null && item.id == itemId -> item
                item.primaryItem.id != null && item.primaryItem.id == itemId -> item.primaryItem
                item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == itemId -> item.primaryItem.findOriginal()
                // An item with children is searched only among its direct children, so its
                // refersTo and similar items are not tried.
                item.items != null && item.items!!.isNotEmpty() -> {
                    item.items!!.asSequence().filter(FeedItemIdMatcher(itemId)).firstOrNull()
                }
                // Activity items are followed into the item they refer to, which may itself be a
                // group or have children.
                item.isActivityItem && item.refersTo != null -> findItemById(item.refersTo!!, itemId)
                else -> item.similarItems?.asSequence()?.filter(ItemIdPredicate(itemId))?.firstOrNull()
            }
        }
    }

    /** the first section cover becomes the cover item; author state is updated for all items  */
    private fun updateSingleAuthor() {
        // Starts from true and clears the flag on the first mismatch; an empty list leaves it
        // true.
        singleAuthor = true
        var cover: FeedItem? = null
        var authorUsername: String? = null
        for (item in items) {
            // Only the first valid section cover is kept, later ones are ignored.
            if (item.isSelreDex && FeedItemValidator.isValidSelreDex(item) && cover == null) {
                cover = item
            }
            val primaryItem = item.primaryItem
            // The first item with an author sets the name to compare against and is not compared
            // itself.
            if (authorUsername == null && primaryItem.authorUsername != null) {
                authorUsername = primaryItem.authorUsername
                continue
            }
            // Any item without an author also clears the flag. Example: authors ann, ann, bob give
            // false at bob; ann, none give false at the second item.
            if (primaryItem.authorUsername == null || authorUsername != primaryItem.authorUsername) {
                singleAuthor = false
                // The loop ends once the flag is false and a cover was found, since neither can
                // change after that.
                if (cover != null) break
            }
        }
        // When no cover is found, the previous cover item stays.
        if (cover != null) {
            coverItem = cover
        }
    }

    /**
     * isEndMessage is true only for END_UPDATE and EXCEPTION.
     */
    enum class UpdateType(val isEndMessage: Boolean) {
        IN_PROGRESS(false),
        NEW_TOC_ITEM(false),
        END_UPDATE(true),
        EXCEPTION(true),
        NEW_COVER_ITEM(false),
        NEW_SIDEBAR_DATA(false),
        CONTRIBUTORS_CHANGED(false)
    }

    /** Setters mark the meta as modified when the value changes.  */
    class Meta : BaseModel() {
        var isProfileFederated: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDisplayName: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var sourceURL: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastHeadAvatarLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineBellNotificationsEnabled: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Any value other than "public" makes a magazine count as private in isPrivateMagazine.
         */
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var reasonSimple: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var reason: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingCategoryId: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingSectionImageUrl: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Defaults to true, so a community feed counts as joined until meta says otherwise.
         */
        var isMember: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canAddToFlipboard: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canShare: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var dynamicFeed: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var adHints: AdHints? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var sponsoredAuthor: Author? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Raised by the setters, lowered by saveIfModified after it queues the persist; the JVM
         * transient flag keeps it out of Java serialization.
         */
        @Transient
        var modified: Boolean = false
        /**
         * Writing 0 is ignored, so this time can be moved but not reset to 0.
         */
        var lastShownFollowDiscoveryTimeMillis: Long = 0
            set(value) {
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }
        var videoIcon: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Null means never updated; lastUpdateTime and needsRefresh read it as 0.
         */
        var lastUpdateTime: Long? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineFederatedName: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var verifiedType: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        companion object {
            /**
             * Marker stored in rootTopic for boards without a root topic; isRootlessBoard,
             * isCustom and isRootTopicBoard compare against it.
             */
            const val ROOT_TOPIC_NONE = "no_root_topic-bag_board"
        }
    }

    //
    // Remove contributors from magazine
    //
    fun removeContributor(contributorToRemove: Commentary, resultObserver: FlapClient.ResultCallback<Map<String, Any>>) {
        // The non-null assertion throws when meta has no magazine target.
        val magazineTarget = meta.magazineTarget
        removeContributorFromMagazine(magazineTarget!!, contributorToRemove, resultObserver)
    }

    fun removeContributorFromMagazine(magazineTarget: String, contributorToRemove: Commentary, resultObserver: FlapClient.ResultCallback<Map<String, Any>>) {
        val userToRemoveId = contributorToRemove.userid
        removeMagazineContributor(magazineTarget, userToRemoveId, resultObserver)
    }

    fun removeMagazineContributor(magazineTarget: String, userToRemoveId: String, resultObserver: FlapClient.ResultCallback<Map<String, Any>>) {
        // The callback gets the section, the caller's observer and the removed user id, and is
        // handed to the io helper with the request.
        val callback: CommentaryRemovalCallback = CommentaryRemovalCallback(this, resultObserver, userToRemoveId)
        FlipboardManager.instance.ioHelper.removeContributor(magazineTarget, userToRemoveId, callback)
    }

    /**
     * The request is subscribed on the io thread; only a successful response replaces the
     * contributors and pushes ContributorsChanged, otherwise they stay as they were.
     */
    fun loadContributors() {
        val contributorsObservable: Observable<ContributorsResponse> =
            FlipboardManager.instance.accountService.api.getMagazineContributors(queryRemoteId())
        contributorsObservable.subscribeOnIoThread()
            .doOnNext { contributorsResponse: ContributorsResponse ->
                if (contributorsResponse.success) {
                    setContributors(contributorsResponse.contributors)
                    getSectionEvents().push(SectionEvent.ContributorsChanged(this))
                }
            }.subscribe(EmptyObserver())
    }

    override fun toString(): String {
        // sectionId and remoteId print the same value, both from queryRemoteId.
        return ("Section[id=" + numericId +
                ", pos=" + position +
                ": service=" + getService() +
                ", sectionId=" + queryRemoteId() +
                ", remoteId=" + queryRemoteId() +
                ", title=" + title +
                ", nitems=" + items.size +
                ", meta=" + meta +
                ", observers=" + observerCount() +
                "]")
    }

    /** merges the items of a sidebar group item into the group with the same id  */
    private fun mergeSidebarGroup(newItem: FeedItem): SidebarGroup? {
        // The match replaces its items with the new item's items instead of adding to them; the
        // impression value changes only when the new item has one. Returns null when no group
        // matches.
        val merged = sidebarGroups?.asSequence()?.filter(GroupIdMatcher(newItem))?.firstOrNull()
        merged?.let {
            it.clearItems()

            it.addItems(newItem.items)

            newItem.impressionValue?.run {
                it.setImpressionValue(this)
            }
        }

        return merged
    }

    /**
     * The item is changed even when it is rejected: its type becomes selreDex and a missing cover
     * image is filled from availableImage.
     */
    private fun applyCoverItem(item: FeedItem) {
        if (!item.isSelreDex) {
            item.type = "selreDex"
        }
        if (item.coverImage == null) {
            item.coverImage = item.availableImage
        }

        // The cover replaces coverItem only if it passes validation.
        if (FeedItemValidator.isValidSelreDex(item)) {
            this.coverItem = item
        }
    }

    companion object {

        private val log = FlipLog.getLog("section")

        /**
         * One state in the companion object for all sections; eventBus, sectionEventBus,
         * globalEventBus and getSectionEvents all return it.
         */
        private val sectionEvents: ConflatedState<SectionEvent> = ConflatedState()

        fun getRemoteIdForUserId(userId: String, service: String): String {
            // URLEncoder encodes the slash, so user id 42 on service "flipboard" gives
            // "flipboard/user%2F42".
            return service + "/" + URLEncoder.encode("user/" + userId, "UTF-8")
        }

        @JvmStatic
        fun getRemoteIdForUsername(username: String, service: String): String {
            return service + "/" + URLEncoder.encode("username/" + username, "UTF-8")
        }

        /** returns the user's section for the link, adding a new one when the user has none  */
        fun getOrCreateSection(sectionLink: ValidSectionLink): Section {
            // An existing section with the link's remote id is reused; otherwise a new one is
            // built from the link and added to the user.
            val user = FlipboardManager.instance.currentUser
            var section = user.findSection(sectionLink.remoteId)
            if (section == null) {
                section = Section(sectionLink.remoteId, sectionLink.feedType, sectionLink.title, sectionLink.service, null,
                    sectionLink.isPrivate)
                user.addSection(section)
            }
            return section
        }

        @JvmStatic
        fun fromDataHolder(dh: DatabaseHandler): Section? {
            // Rows without a descriptor blob give null; a blob that fails to parse is logged and
            // also gives null.
            val bs = dh.getBlob("descriptor")
            if (bs != null) {
                try {
                    val tocSection = JsonSerializer.fromJson(bs, TocSection::class.java)
                    if (tocSection != null) {
                        // descriptors without a remote id are rejected
                        tocSection.remoteid as String
                        val section = Section(tocSection)
                        // Position and numeric id come from the row, not from the stored
                        // descriptor.
                        section.setPosition(dh.getInt("pos"))
                        section.setNumericId(dh.getInt("id"))
                        return section
                    }
                } catch (e: Exception) {
                    FlipLog.general.error(e)
                }
            }
            return null
        }

        /** Events about sections (saved, refreshed, pinned item, contributors). */
        val eventBus: ConflatedState<SectionEvent>
            get() = sectionEvents

        fun eventBus(): ConflatedState<SectionEvent> = sectionEvents

        @JvmStatic
        val sectionEventBus: ConflatedState<SectionEvent>
            @JvmName("sectionEventBusValue") get() = sectionEvents

        val globalEventBus: ConflatedState<SectionEvent>
            get() = sectionEvents

        fun buildUserRemoteId(userId: String, service: String): String = getRemoteIdForUserId(userId, service)

        fun remoteIdForUserid(userId: String, service: String): String = getRemoteIdForUserId(userId, service)

        fun remoteIdForUsername(username: String, service: String): String = getRemoteIdForUsername(username, service)

        /** The remote id of a user's profile feed, found by user name. */
        @JvmStatic
        fun profileSectionId(username: String, service: String): String = getRemoteIdForUsername(username, service)

        /** The profile feed of a user of a service. */
        @JvmStatic
        fun fromUser(userId: String, service: String): Section =
            Section(getRemoteIdForUserId(userId, service), "profile", null, service, null, false)

        /**
         * Null on either side means no match; otherwise both ids are compared with their "auth/"
         * prefix added when missing.
         */
        fun feedIdsMatch(first: String?, second: String?): Boolean =
            first != null && second != null && isSameRemoteId(first, second)

        fun sameRemoteId(first: String?, second: String?): Boolean = feedIdsMatch(first, second)

        fun matchesRemoteId(first: String?, second: String?): Boolean = feedIdsMatch(first, second)

        fun getSectionEvents(): ConflatedState<SectionEvent> {
            return sectionEvents
        }

        /** compares two remote ids, ignoring a missing "auth/" prefix  */
        fun isSameRemoteId(firstRemoteId: String, secondRemoteId: String): Boolean {
            // Example: "flipboard/x" and "auth/flipboard/x" both become "auth/flipboard/x" and
            // match.
            return (if (!firstRemoteId.startsWith("auth/")) "auth/$firstRemoteId" else firstRemoteId) ==
                    (if (!secondRemoteId.startsWith("auth/")) "auth/$secondRemoteId" else secondRemoteId)
        }
    }

    /**
     * isLoadMore tells consumers whether an update belongs to a further page; Message2 is never a
     * load-more update.
     */
    sealed class FeedUpdate(val isLoadMore: Boolean) {

        class Message2(val message: String?) : FeedUpdate(false)

        class Items(isLoadMore: Boolean, val item: FeedItem) : FeedUpdate(isLoadMore)

        class Started(isLoadMore: Boolean) : FeedUpdate(isLoadMore)

        class Cached(isLoadMore: Boolean) : FeedUpdate(isLoadMore)

        class Empty(isLoadMore: Boolean) : FeedUpdate(isLoadMore)

        class Failed(isLoadMore: Boolean, val exception: Throwable?) : FeedUpdate(isLoadMore)

        class Idle(isLoadMore: Boolean) : FeedUpdate(isLoadMore)
    }

    /**
     * Pushed on the shared sectionEvents state; every event carries the section it concerns.
     */
    sealed class SectionEvent(val section: Section) {
        /** A manual refresh found the feed already up to date. */
        val isDynamic: Boolean get() = this is Refresh

        class ContributorsChanged(section: Section) : SectionEvent(section)

        class Refresh(section: Section) : SectionEvent(section)

        class Saved(section: Section) : SectionEvent(section)

        class PinnedItem(section: Section, val pinnedItemId: String?) : SectionEvent(section)
    }

    // ---- the names other classes use for the state above
    @get:JvmName("remoteIdValue") val remoteId: String get() = queryRemoteId()
    /**
     * The forwarders that follow read the same state as the members above and add no logic of
     * their own.
     */
    fun getRemoteId(): String = queryRemoteId()
    fun getRemoteid(): String = queryRemoteId()
    fun getMeta(): Meta = meta
    fun getBoardId(): String = boardId
    val contentService: String get() = getContentService2()
    val sectionLinkId: String get() = queryRemoteId()
    /** The feed's settings as the server sent them (video icon, masthead ...). */
    val settings: Meta get() = meta
    /**
     * True only for magazines the user owns or contributes to.
     */
    fun isEditableBy(user: UserSession): Boolean = canEditMagazine(user)
    /** Fetches the feed again once it is stale (see [needsRefresh]). */
    fun refresh(): Boolean = needsRefresh() && FeedUpdater.refreshSection(this, false, false)
    @get:JvmName("serviceValue") val service: String get() = getService()
    @get:JvmName("authorNameValue") val authorName: String? get() = getAuthorName()
    @get:JvmName("isPrivateValue") val isPrivate: Boolean get() = isPrivate()
    @get:JvmName("canEditProfileValue") val canEditProfile: Boolean get() = canEditProfile()
    fun observeItemBinding(bindToView: View, itemId: String?): Observable<Boolean> = observeIsPinned(bindToView, itemId)
    @get:JvmName("remoteidValue") val remoteid: String get() = queryRemoteId()
    val sectionId: String get() = queryRemoteId()
    fun usageId(): String = queryRemoteId()
    val type: String? get() = feedType
    fun sectionType(): String? = feedType
    /** The "type" a usage event reports for this section. */
    @get:JvmName("usageTypeValue") val usageType: String? get() = feedType
    fun usageType(): String? = feedType
    val usageContext: String? get() = feedType
    fun isMagazine(): Boolean = isMagazine
    fun isBundleFeed(): Boolean = isBundleFeed
    fun isBoardFeed(): Boolean = isBoardFeed
    fun isEditable(): Boolean = isEditable
    fun isRefreshable(): Boolean = isRefreshable
    @get:JvmName("isTopicFeedValue") val isTopicFeed: Boolean get() = isTopicFeed()
    @get:JvmName("isTopicValue") val isTopic: Boolean get() = isTopicFeed()
    fun isTopic(): Boolean = isTopicFeed()
    @get:JvmName("isFollowedAuthorValue") val isFollowedAuthor: Boolean get() = isFollowedAuthor()
    @get:JvmName("isBlockedAuthorValue") val isBlockedAuthor: Boolean get() = isBlockedAuthor()
    fun isBlocked(): Boolean = isBlockedAuthor()
    @get:JvmName("isFlipboardProfileValue") val isFlipboardProfile: Boolean get() = isFlipboardProfile()
    @get:JvmName("isDynamicAggregateValue") val isDynamicAggregate: Boolean get() = isDynamicAggregate()
    val isDynamicToday: Boolean get() = isTodayDynamic
    val isProfile: Boolean get() = isProfileFeed
    fun isUserProfile(): Boolean = isProfileFeed
    fun isOwnProfile(): Boolean = isCurrentUserProfile
    /** The user id of the profile this feed shows, for profile feeds. */
    val profileUserId: String? get() = if (isProfileFeed) userId else null
    /**
     * The owner user id from the descriptor, for any feed type.
     */
    val authorId: String? get() = userId
    /** A board whose feed comes from one root topic. */
    val isRootTopicBoard: Boolean get() = isBoardFeed && meta.rootTopic != null && meta.rootTopic != Meta.ROOT_TOPIC_NONE
    @get:JvmName("isSocialFeedValue") val isSocialFeed: Boolean get() = getService() != "flipboard"
    fun isSocialFeed(): Boolean = isSocialFeed
    fun isSourceSection(): Boolean = isProfileFeed && !isFlipboardProfile()
    @get:JvmName("prominenceOverrideValue") val prominenceOverride: String? get() = getProminenceOverride()
    val itemProminenceOverride: String? get() = getProminenceOverride()
    @get:JvmName("contentService2Value") val contentService2: String get() = getContentService2()
    /**
     * The stored description wins; the author description from meta is the fallback.
     */
    val subtitle: String? get() = getSectionDescription() ?: meta.authorDescription
    val isLoading: Boolean get() = loadingState
    val isRefreshing: Boolean get() = loadingState
    /** The server sent the last page: no more items can be loaded. */
    val isEndOfFeed: Boolean get() = localSection
    val isLazyLoaded: Boolean get() = !localSection
    /**
     * More can be fetched only for non-local sections, while not loading, when some item holds a
     * next page key.
     */
    val canFetchMore: Boolean get() = !localSection && !loadingState && nextPageKey != null
    val isReloadable: Boolean get() = isRefreshable
    /**
     * Follows isSingleAuthor, as computed by the last setItems.
     */
    val paginatesOneByOne: Boolean get() = isSingleAuthor
    val isLocalSectionFlag: Boolean get() = localSection
    val isLocalSectionCheck: Boolean get() = localSection
    val isNotLocalFeed: Boolean get() = !localSection

    /** Whether the section stands in the user's list of sections (set as it is added or removed). */
    @Transient
    private var inUserSections: Boolean = false
    /**
     * Sets the same flag that isInToc and isLoadedOnce read.
     */
    fun setLoadedOnce(loaded: Boolean) {
        inUserSections = loaded
    }
    val isInToc: Boolean get() = inUserSections
    /** A magazine the user contributes to (not one they own or follow). */
    val isContributorSection: Boolean get() = currentUser().isContributorSection(this)
    val isLoadedOnce: Boolean get() = inUserSections

    /** A favorite of the user: shown in the home carousel. */
    @Transient
    var isShouldPinToHomeCarousel: Boolean = false
    fun isFollowedBy(user: UserSession): Boolean = canShowFollow(user)
    /**
     * Looks the section up by remote id among the current user's sections.
     */
    fun isFollowed(): Boolean = currentUser().findSection(queryRemoteId()) != null
    /**
     * True when either the follow or the unfollow action applies.
     */
    fun isFollowable(user: UserSession): Boolean = canShowFollow(user) || canUnfollow(user)
    fun isFollowableBy(user: UserSession): Boolean = isFollowable(user)
    /**
     * Any magazine the user does not own, whatever its visibility.
     */
    fun canSubscribe(user: UserSession): Boolean = isMagazine && !isOwnedBy(user)
    fun canCreateFlip(user: UserSession): Boolean = isCurrentUserContributor(user)
    /**
     * Owners always qualify; contributors qualify through isCurrentUserContributor.
     */
    fun canEditMagazine(user: UserSession): Boolean = isMagazine && (isOwnedBy(user) || isCurrentUserContributor(user))
    fun canBeEditedBy(user: UserSession): Boolean = canEditMagazine(user)
    fun isAuthor(user: UserSession): Boolean = isOwnedBy(user)
    /**
     * Locally built, private and non-public magazine sections are not shareable.
     */
    fun isShareable(): Boolean = !localSection && !isPrivate() && !isPrivateMagazine
    fun isReportable(): Boolean = isProfileFeed && !isCurrentUserProfile
    fun isFlipIntoBlocked(): Boolean = isPrivate() || isProfileFeed
    fun isTitleMenuHidden(): Boolean = isCoverStoriesFeed
    fun isSameSection(link: FeedSectionLink?): Boolean = matchesLink(link)
    fun isItemExcluded(item: FeedItem): Boolean = isMutedItem(item)
    fun isFromMutedSource(item: FeedItem): Boolean = isMutedItem(item)
    fun shouldSkipItem(item: FeedItem): Boolean = isMutedItem(item)
    fun allItemsMuted(): Boolean = areAllItemsMuted()

    fun findItemInAll(itemId: String?): FeedItem? = getItemById(itemId)
    fun findItem(itemId: String?): FeedItem? = getItemById(itemId)
    fun findItemById(itemId: String?): FeedItem? = getItemById(itemId)
    fun loadItemsIfEmpty(): List<FeedItem> = loadItems()
    /**
     * Goes through setItems, so the previous list joins knownItems and all items are registered
     * again.
     */
    fun addItems(newItems: List<FeedItem>) = setItems(items + newItems)
    fun persist() = saveIfModified()

    /** Forgets the items held in memory (the cached copy stays), e.g. before pages are restored. */
    fun reset() {
        // Only memory is cleared; SectionCache is not touched, so loadItems can read the items
        // back.
        setItems(emptyList())
        setTocItem(null)
    }

    /** Records a finished update; a changed feed is saved with the next save. */
    fun markUpdated(changed: Boolean) {
        // With the time set to now, needsRefresh stays false for the next 86,400,000 ms (24 × 60 ×
        // 60 × 1000); a null time counts as 0 and makes it true.
        meta.lastUpdateTime = System.currentTimeMillis()
        if (changed) {
            markSaveRequested(true)
        }
    }

    /** Whether the feed should be fetched again (never fetched, or older than a day). */
    fun needsRefresh(): Boolean = (meta.lastUpdateTime ?: 0) < System.currentTimeMillis() - 24 * 60 * 60 * 1000L

    @Transient
    private var pendingPersonalization: Boolean = false
    fun setPendingPersonalization(pending: Boolean) {
        pendingPersonalization = pending
    }

    /**
     * Both aliases pass their arguments to notify unchanged; notifyItemsChanged sends
     * NEW_COVER_ITEM with no argument.
     */
    fun notifyUpdate(what: UpdateType, arg: Any?) = notify(what, arg)
    fun fireUpdate(what: UpdateType, arg: Any?) = notify(what, arg)
    fun notifyItemsChanged() = notify(UpdateType.NEW_COVER_ITEM, null)

    /** Live updates of this section's feed. */
    val eventBus: ConflatedState<FeedUpdate> get() = updates
    /** The cached items replayed as updates. */
    fun cachedUpdates(): Observable<FeedUpdate> = observeUpdates()

    /**
     * Read by isBlockedAuthor for profile feeds, which in turn makes canShowFollow false.
     */
    fun setBlockingAuthor(isBlocked: Boolean) {
        tocSection.isBlockingAuthor = isBlocked
    }

}
