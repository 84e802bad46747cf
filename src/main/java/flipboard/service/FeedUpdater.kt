/*
 * Fetches feed items from the account service API and applies them to Section objects, either
 * refreshing one or more sections in a single request or loading the next page of one section.
 * Both paths stream the response body through parseFeedItems, drop untyped items, stop after a
 * resetUser item, hand userMetadata items to the user session, and pass the rest to
 * processFeedItem. processFeedItem gathers ordinary items in a FetchResult and commits them to the
 * section when the end-of-stream meta item arrives. A refresh shares one published response among
 * per-section subscribers that filter by sectionID, and it connects only after all of them have
 * subscribed. The FetchResult's notifiedFetchEnd flag lets the finish steps skip END_UPDATE and
 * Empty when the end-of-stream item or an error has already sent them.
 */
package flipboard.service

import app.ads2.Utils
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.StoryboardHelper
import flipboard.io.SectionCache
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.invalidInvite
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import invite.InviteRepository
import hn.JsonStreamIterator
import hn.toGsonJsonIterator
import hn.toJsonIterator
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import retrofit2.HttpException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import app.util.SectionObserver
import app.util.UrlEncoder
import app.util.isNotNullOrEmpty
import app.util.safeContains
import app.util.subscribeOnIoThread
import app.util.subscribeOnComputation
import app.util.trimmed
import rx.ObserverAdapter
import rx.bindTo
import app.experiments.ExperimentsManager
import config.FeatureFlags
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.NoSuchElementException
import javax.net.ssl.SSLException

/**
 * Holds no per-fetch state in fields: each fetch keeps its state in locals and in the FetchResult
 * and UpdateResults it creates, so among this object's fields, concurrent fetches share only
 * taskCounter.
 */
object FeedUpdater {
    private val log = FlipLog.create("updateFeed")

    /**
     * Content type of the refresh request body, which carries the known item ids as form pairs
     * such as item=a&item=b.
     */
    private val FORM_MEDIA_TYPE = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
    /**
     * Read and advanced only in nextTaskId; the ids appear in every log line so that the entries
     * of one fetch can be matched up.
     */
    private var taskCounter = 1337L

    /**
     * Page size for load-more, read from config on every call so that a changed config takes
     * effect at the next fetch.
     */
    private fun getLoadMoreItemCount(): Int {
        return ConfigHolder.config.feedFetchLoadMoreItemCount
    }

    /**
     * Gets the number of items to return when fetching a section's items for the first time.
     */
    private fun getInitialItemCount(): Int {
        return ConfigHolder.config.feedFetchInitialItemCount
    }

    /**
     * Loads the next page of items for a section.
     *
     * @param section The section to load more items for.
     * @param pageKey The key of the page to load; nothing is loaded if it is null or blank.
     */
    @JvmStatic
    fun loadMoreForSection(section: Section, isNgl: Boolean, pageKey: String? = section.nextPageKey) {
        // Every call takes a task id, even one that aborts below, so BEGIN and END log lines
        // always pair up.
        val taskId = nextTaskId()
        log.d { "[$taskId] >> LOAD-MORE BEGIN" }

        val user = FlipboardManager.instance.currentUser

        if (pageKey == null || pageKey.isBlank()) {
            log.d { "[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)" }
            return
        }

        // processFeedItem calls setHidden(true) on a 'refresh' action and setHidden(false) at the
        // end of a full refresh, so paging stops here until such a refresh has run.
        if (section.isHidden) {
            log.d { "[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)" }
            return
        }

        if (canRefreshSection(taskId, user, section, loadMore = true)) {
            log.d { "[$taskId]     [${section.title}] loading more for section, pageKey: $pageKey, remote ID: ${section.getRemoteIdOverride()}" }

            // loadingState stays true until the end-of-stream item or finishLoadMore resets it.
            section.forceTocRefresh = false
            section.loadingState = true

            val limit = getLoadMoreItemCount()
            // The encoded form is what the request carries and also what error reports show.
            val encodedPageKey = UrlEncoder.encode(pageKey)
            val updateResults = UpdateResults()
            // Seeded with the section's current items so that new items are appended after them.
            // With 20 items loaded, the next three get positionInFeed 20, 21 and 22, and setItems
            // at end-of-stream stores all 23. The second argument is false here and true in
            // refreshSections.
            val sectionUpdateResults = FetchResult(ArrayList<FeedItem>(section.items), false)

            val api = FlipboardManager.instance.accountService.api
            val response = api.updateFeedPage(section.getRemoteIdOverride(), limit, encodedPageKey, isNgl)

            // Local to this call, so Started is sent once per load-more, on the first item that
            // survives the filters.
            var isFirstItem = true
            // Order matters. Untyped items are dropped first. takeUntil still passes the resetUser
            // item on and then completes, which cuts off the rest of the response. userMetadata
            // items are consumed by processUserMetadata, so processFeedItem never sees them.
            response.subscribeOnIoThread()
                    .flatMap { parseFeedItems(it) }
                    .filter { isItemProcessable(taskId, it) }
                    .takeUntil { handleResetUser(taskId, it) }
                    .filter { !processUserMetadata(taskId, user, it, updateResults) }
                    .doOnSubscribe {
                        log.d { "[$taskId]     [${section.title}] FETCH_TRIGGERED" }
                        // Sent on subscription, before any response data arrives.
                        section.updates.onNext(Section.FeedUpdate.Idle(isLoadMore = true))
                    }
                    .doOnNext {
                        if (isFirstItem) {
                            isFirstItem = false
                            log.d { "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})" }
                            section.updates.onNext(Section.FeedUpdate.Started(isLoadMore = true))
                        }
                    }
                    .doOnNext { processFeedItem(taskId, user, it, section, isLoadMore = true, shouldUseTocItemInSharingStrip = false, sectionUpdateResults = sectionUpdateResults) }
                    .doOnComplete { processUserStateChanges(taskId, user, updateResults) }
                    .doOnError {
                        // Offline errors are only logged at debug level. Other errors are
                        // reported, but network-type errors (see isNetworkException) are reported
                        // only when the config flag asks for them.
                        val flipboardManager = FlipboardManager.instance
                        when {
                            !flipboardManager.networkManager.isConnected -> {
                                log.d { "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${flipboardManager.networkManager.connectionType}, paused=${flipboardManager.networkManager.isPaused})" }
                            }
                            else -> {
                                log.d(it) { "[$taskId]     [${section.title}] EXCEPTION" }
                                if (ConfigHolder.config.logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkException(it)) {
                                    val exc = IllegalStateException("Feed load-more failed", it)
                                    Utils.logExceptionWithExtra(exc, "limit=$limit\npageKey=$encodedPageKey\nsectionId=${section.remoteId}")
                                }
                            }
                        }

                        // The error path sends END_UPDATE and Failed itself and sets
                        // notifiedFetchEnd, so finishLoadMore, which runs afterwards in doFinally,
                        // does not also send Empty.
                        section.notifyUpdate(Section.UpdateType.EXCEPTION, it)
                        section.notifyUpdate(Section.UpdateType.END_UPDATE, false)
                        section.updates.onNext(Section.FeedUpdate.Failed(isLoadMore = true, exception = it))
                        sectionUpdateResults.notifiedFetchEnd = true
                    }
                    .doFinally { finishLoadMore(section, user, sectionUpdateResults, taskId) }
                    .subscribe(ObserverAdapter<FeedItem>())

        } else {
            log.d { "[$taskId] << LOAD-MORE END (no sections to load more)" }
        }
    }

    /**
     * Runs on completion, error or disposal. It clears the remote id override used for this
     * request and the loading flag, then removes duplicate sections from the user.
     */
    private fun finishLoadMore(section: Section, user: UserSession, sectionUpdateResults: FetchResult, taskId: Long) {
        section.clearRemoteIdOverride()
        section.loadingState = false
        user.removeDuplicateSections()
        log.d { "[$taskId] << LOAD-MORE END (section load-more completed!)" }

        // Runs only when no end-of-stream item or error has reported the end, for example when the
        // stream finishes without an eos item or is cut short by resetUser.
        if (!sectionUpdateResults.notifiedFetchEnd) {
            section.notifyUpdate(Section.UpdateType.END_UPDATE, false)
            section.updates.onNext(Section.FeedUpdate.Empty(isLoadMore = true))
            sectionUpdateResults.notifiedFetchEnd = true
        }
    }

    /**
     * Recurses into the children of groups and albums and copies the parent's positionInFeed to
     * each child, so every nested child reports the position of its top-level item. The children
     * are first copied with toList and, for storyboards, passed to StoryboardHelper before the
     * recursion walks them.
     */
    fun normalizeItem(item: FeedItem) {
        val items = item.items
        if (items != null && (item.isGroup || item.isAlbum)) {
            item.items = items.toList()
            if (item.isStoryBoard) {
                StoryboardHelper.apply(item)
            }
            item.items?.forEach { subItem ->
                normalizeItem(subItem)
                subItem.positionInFeed = item.positionInFeed
            }
        } else {
            // Leaf items only: a blank excerpt becomes null, so "" and "  " are both treated as
            // missing.
            val excerptText = item.excerptText
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }
            // Read only for their getters' effect; the values are discarded.
            item.plainText
            item.strippedExcerptText
        }
    }

    /**
     * Dispatches each item by kind. Meta items update invites and section metadata and, when eos
     * is set, commit the gathered items. Sidebar items go to the section. All other items are
     * normalized and appended to sectionUpdateResults.resultItems. Items updates are sent per
     * item, but the section's list changes only at end-of-stream.
     */
    private fun processFeedItem(
            taskId: Long,
            user: UserSession,
            feedItem: FeedItem,
            section: Section,
            isLoadMore: Boolean,
            shouldUseTocItemInSharingStrip: Boolean,
            sectionUpdateResults: FetchResult) {
        when {
            feedItem.type.safeContains("meta") -> {
                feedItem.invite?.let {
                    // An invite is stored, and the usage event submitted, only when both its token
                    // and its magazine target are present.
                    if (it.inviteToken != null && it.magazineTarget != null) {
                        InviteRepository.instance.saveInvite(section.remoteId, it)
                        log.d { "[$taskId]     [${section.title}] processing magazine contributor invite" }

                        UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                .set(UsageEvent.CommonEventData.magazine_id, it.magazineTarget)
                                .submit()
                    }
                }

                // A server invite message is stored as an invite failure for this section, whether
                // or not a valid invite was saved above.
                feedItem.section?.inviteMessage?.let { str ->
                    InviteRepository.instance.saveInvite(section.remoteId, invalidInvite.apply { inviteFailureMessage = str })
                }

                feedItem.section?.let { feedSectionInfo ->
                    val tocSection = section.tocSectionRef

                    // Done before syncSectionInfo, which overwrites the TOC section's remoteid
                    // with the server's.
                    if (tocSection.remoteid != feedSectionInfo.remoteid) {
                        SectionCache.removeSection(section)
                    }
                    // The value applyChange receives from the block is syncSectionInfo's result:
                    // whether something changed for a section in the TOC.
                    user.applyChange { syncSectionInfo(feedSectionInfo, section, tocSection) }

                    with (section.meta) {
                        mastheadLogoLight = feedSectionInfo.mastheadLogoLight
                        mastheadLogoDark = feedSectionInfo.mastheadLogoDark
                        numbered = feedSectionInfo.enumerated
                        topicImage = feedSectionInfo.brick
                        magazineContributorsCanInviteOthers = feedSectionInfo.magazineContributorsCanInviteOthers
                        contentService = feedSectionInfo.contentService
                        partnerId = feedSectionInfo.partnerId
                        campaignTarget = feedSectionInfo.campaignTarget
                        authorDisplayName = feedSectionInfo.authorDisplayName
                        authorUsername = feedSectionInfo.authorUsername
                        authorImage = feedSectionInfo.authorImage
                        verifiedType = feedSectionInfo.verifiedType
                        magazineTarget = feedSectionInfo.magazineTarget
                        // Unlike the other fields, magazineVisibility keeps its old value when the
                        // server sends none; every other field is copied as sent.
                        feedSectionInfo.magazineVisibility?.let { magazineVisibility = it }
                        magazineBellNotificationsEnabled = feedSectionInfo.magazineBellNotificationsEnabled
                        magazineFederatedName = feedSectionInfo.magazineFederatedName
                        canAddToFlipboard = feedSectionInfo.canAddToFlipboard
                        canShare = feedSectionInfo.canShare
                        isMember = feedSectionInfo.isMember
                        authorDescription = feedSectionInfo.authorDescription
                        joinTarget = feedSectionInfo.joinTarget
                        reason = feedSectionInfo.reason
                        reasonSimple = feedSectionInfo.reasonSimple
                        sponsoredAuthor = feedSectionInfo.sponsoredAuthor
                        adHints = feedSectionInfo.adhints
                        sourceURL = feedSectionInfo.sourceURL
                        videoIcon = feedSectionInfo.videoIcon
                    }
                    section.style = feedSectionInfo.noContentDisplayStyle

                    section.notifyItemsChanged()

                    log.d { "[$taskId]     [${section.title}] SECTION_METADATA_PROCESSED" }
                    // Cached is sent once the metadata is applied, before any end-of-stream
                    // handling below.
                    section.updates.onNext(Section.FeedUpdate.Cached(isLoadMore))
                }

                // eos marks the end of this section's stream; from here on the fetch is committed.
                if (feedItem.eos) {
                    with(section) {
                        if (!isLoadMore) {
                            // Only a full refresh clears the hidden state; a load-more leaves it
                            // as it is.
                            setHidden(false)
                        }

                        if (feedItem.action != null) {
                            log.d { "[$taskId]     [$title] ACTION (type: ${feedItem.action}, shouldHandleRelogin: $shouldUseTocItemInSharingStrip)" }

                            // Only 'relogin' and 'refresh' are acted on. Any non-null action skips
                            // the commit in the else branch, so items gathered so far are not
                            // stored in the section.
                            when (feedItem.action) {
                                "relogin" -> {
                                    reset()
                                    if (shouldUseTocItemInSharingStrip) {
                                        // Shown only when the caller's flag is true: for a manual
                                        // refresh with a positive limit. Load-more always passes
                                        // false.
                                        updates.onNext(Section.FeedUpdate.Message2(feedItem.message?.trimmed()))
                                    }
                                }
                                "refresh" -> setHidden(true)
                            }
                        } else {
                            meta.noItemsText = feedItem.noItemsText

                            // Replaces the section's items with everything gathered. For load-more
                            // that list began as a copy of the old items; for a refresh it holds
                            // only this response's items.
                            setItems(sectionUpdateResults.resultItems)

                            // A noItemStatus of -1 counts as no status. Any other value,
                            // neverLoadMore or a no-content display style marks the section as
                            // local.
                            if (feedItem.neverLoadMore || feedItem.noItemStatus != -1 || feedItem.section?.noContentDisplayStyle != null) {
                                setLocalSection(true)

                                // Clear the TOC item if the section is still empty
                                if (!hasItems()) {
                                    tocItem = null
                                }
                            }

                            if (!isLoadMore) {
                                // Only full refreshes mark the section as updated.
                                markUpdated(true)
                            }

                            notifyItemsChanged()
                        }

                        // Item kvs are merged into the ad unit only when both kvs exist; the
                        // result of adKvs + itemKvs replaces the ad unit's kvs.
                        meta.adHints?.gamAdUnit?.let { gamAdUnit ->
                            gamAdUnit.kvs?.let { adKvs ->
                                feedItem.kvs?.let { itemKvs ->
                                    gamAdUnit.kvs = adKvs + itemKvs
                                }
                            }
                        }
                        // Reset here, so loadingState is already false when Empty and END_UPDATE
                        // are sent below.
                        clearRemoteIdOverride()
                        loadingState = false
                        log.d { "[$taskId]     [$title] FETCH_ENDED (EOF = $isLocalSection, neverLoadMore=${feedItem.neverLoadMore}, noItemStatus=${feedItem.noItemStatus}, itemCount=${items.size})" }
                        updates.onNext(Section.FeedUpdate.Empty(isLoadMore))
                        // END_UPDATE carries true for a refresh and false for load-more, matching
                        // the finish and error paths.
                        notifyUpdate(Section.UpdateType.END_UPDATE, !isLoadMore)
                        // Stops the finish step from sending END_UPDATE and Empty a second time.
                        sectionUpdateResults.notifiedFetchEnd = true
                    }
                }
            }

            // Sidebar items never enter resultItems; sidebar groups without children were already
            // dropped by isItemProcessable.
            feedItem.isSidebar -> {
                log.d { "[$taskId]     [${section.title}] SIDEBAR_ITEM (type: ${feedItem.sidebarType}, group ID: ${feedItem.groupId})" }
                section.handleSidebarItem(feedItem)
            }

            else -> {

                // Zero-based position equal to the count before the add: the first item gets 0 and
                // the fifth gets 4. For load-more the count includes the seeded old items.
                feedItem.positionInFeed = sectionUpdateResults.resultItems.size

                normalizeItem(feedItem)

                with (sectionUpdateResults.resultItems) {
                    add(feedItem)

                    // The logged number is one-based, because it is the size after the add.
                    if (log.isEnabled) {
                        val itemPosition = size
                        // "(abbrev.)" marks an item the section already contains, such as an
                        // abbreviated item that refreshSections swapped for its cached copy.
                        log.d { "[$taskId]     [${section.title}] ITEM #$itemPosition: <${feedItem.type}> ${feedItem.id}${if (section.items.contains(feedItem)) " (abbrev.)" else ""}" }

                        if (feedItem.items.isNotNullOrEmpty()) {
                            feedItem.items?.forEachIndexed { index, childItem ->
                                log.d { "[$taskId]     [${section.title}] ITEM #$itemPosition-${index + 1}: <${childItem.type}> ${childItem.id}" }
                            }
                        }
                    }
                }

                section.updates.onNext(Section.FeedUpdate.Items(isLoadMore, feedItem))

                // Items are offered to pickTocItem until one is accepted; after it returns true,
                // no later item is tried.
                if (sectionUpdateResults.shouldFindNewTocItem) {
                    sectionUpdateResults.shouldFindNewTocItem = !section.pickTocItem(feedItem)
                }
            }
        }
    }

    /**
     * Copies the server's section info into the TOC section.
     * @return Whether anything changed for a section that is in the TOC.
     */
    private fun syncSectionInfo(newSectionInfo: FeedSection, section: Section, tocSection: TocSection): Boolean {
        // Nullable server fields update the TOC section only when they are present, while _private
        // and isBlockingAuthor are always copied. Each assignment runs even once changed is true;
        // only the comparison short-circuits. Example: a new title with nothing else changed
        // yields true, but only if the section is in the TOC.
        var changed = false
        newSectionInfo.remoteid?.let {
            // Plain assignment rather than an or, as changed is still false at this point.
            changed = tocSection.remoteid != it
            tocSection.remoteid = it
        }
        val isPrivate = newSectionInfo._private
        changed = changed || tocSection._private != isPrivate
        tocSection._private = isPrivate
        newSectionInfo.service?.let {
            changed = changed || tocSection.service != it
            tocSection.service = it
        }
        val isBlockingAuthor = newSectionInfo.isBlockingAuthor
        changed = changed || tocSection.isBlockingAuthor != isBlockingAuthor
        tocSection.isBlockingAuthor = isBlockingAuthor
        newSectionInfo.title?.let {
            changed = changed || tocSection.title != it
            tocSection.title = it
        }
        newSectionInfo.description?.let {
            changed = changed || tocSection.description != it
            tocSection.description = it
        }
        // A null result from getImage() leaves imageUrl unchanged.
        newSectionInfo.image?.getImage()?.let {
            changed = changed || tocSection.imageUrl != it
            tocSection.imageUrl = it
        }
        newSectionInfo.userid?.let {
            changed = changed || tocSection.userid != it
            tocSection.userid = it
        }
        newSectionInfo.feedType?.let {
            changed = changed || tocSection.feedType != it
            tocSection.feedType = it
        }
        return changed && section.isInToc
    }

    /**
     * Collects the socialId of every child item that has a section and fetches the activity feed
     * for those ids. An error is replaced by what FallbackFeedItem(item) returns, so a failed
     * lookup does not end the section's stream with an error.
     */
    internal fun fetchSocialSections(item: FeedItem): Observable<FeedItem> {
        // An item with null children gives an empty id list.
        val sectionIds = item.items?.mapNotNull {
            it.section?.socialId
        } ?: emptyList()

        val socialSections = FlipboardManager.instance.accountService.api
                .getActivityFeed(sectionIds)
                .map(FollowersUpdater(item))
                .onErrorReturn(FallbackFeedItem(item))
        return socialSections
    }

    /** Fetches a section's feed (the name some callers use for [refreshSection]). */
    @JvmStatic
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean =
        refreshSection(section, wasAutoRefresh, isNgl)

    /**
     * Single-section wrapper; sectionObserver and updateFeedObserver are left null.
     */
    @JvmStatic
    fun refreshSection(
            section: Section,
            wasAutoRefresh: Boolean,
            isNgl: Boolean,
            limitOverride: Int = -1,
            coverSectionsIds: List<String>? = null,
            extraParams: Map<String, Any> = emptyMap(),
            activityToBindTo: FlipboardActivity? = null
    ): Boolean {
        return refreshSections(
                listOf(section),
                wasAutoRefresh,
                isNgl,
                limitOverride,
                coverSectionsIds,
                extraParams,
                activityToBindTo = activityToBindTo
        )
    }
    /**
     * Refreshes feed items for a list of [Section]s.
     * Sections that are synthetic, already loading, or whose service account is not logged in will be skipped.
     * If this is an automated update (i.e. "wasAutoRefresh"), nothing is refreshed while mobile data usage is set to 'on-demand'.
     *
     * @param sectionsToUpdate The section or sections to refresh
     * @param wasAutoRefresh Whether this refresh request was initiated automatically
     * @param limitOverride Item limit; a negative value uses the default initial item count
     * @param extraParams Additional key/value pairs included in the refresh request
     * @param sectionObserver A listener for [Section] update events
     * @return Whether the refresh request will be performed
     */
    @JvmStatic
    fun refreshSections(
            sectionsToUpdate: Collection<Section>,
            wasAutoRefresh: Boolean,
            isNgl: Boolean,
            limitOverride: Int = -1,
            coverSectionsIds: List<String>? = null,
            extraParams: Map<String, Any> = emptyMap(),
            sectionObserver: SectionObserver<Section, Section.UpdateType, Any>? = null,
            updateFeedObserver: Observer<List<Section>>? = null,
            activityToBindTo: FlipboardActivity? = null
    ): Boolean {
        // Checks run in order. An automatic refresh on on-demand mobile data aborts everything,
        // and then each section is filtered by canRefreshSection. In both abort cases
        // updateFeedObserver completes without any onNext and the method returns false.
        val user = FlipboardManager.instance.currentUser
        val taskId = nextTaskId()

        log.d { "[$taskId] >> REFRESH BEGIN" }

        if (wasAutoRefresh &&
                FlipboardManager.instance.networkManager.isMobileOnDemand) {
            log.d { "[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')" }
            updateFeedObserver?.onComplete()
            return false
        }

        val updatableSections = sectionsToUpdate.filter {
            canRefreshSection(taskId, user, it, loadMore = false)
        }

        if (updatableSections.isEmpty()) {
            log.d { "[$taskId] << REFRESH END (no sections to refresh)" }
            updateFeedObserver?.onComplete()
            return false
        }

        // Keyed by the id the request uses. Two sections with the same override id collapse to the
        // later one, and only that one is refreshed and marked loading below.
        val sectionsHash = mutableMapOf<String, Section>()
        updatableSections.forEach {
            sectionsHash[it.getRemoteIdOverride()] = it
        }

        // Example: ids a and b go into the request as "a,b".
        val sectionUpdateIds = sectionsHash.keys.joinToString(",")

        // A negative override selects the config default. An override of 0 is kept, which gives an
        // empty item-id body and makes onSectionRefreshed do nothing.
        val limit = if (limitOverride >= 0) limitOverride else getInitialItemCount()
        val coverIds = coverSectionsIds?.joinToString(",") { it }

        val existingItemsInfo = mutableMapOf<String, FeedItem>()
        for (section in sectionsHash.values) {
            log.d { "[$taskId]     [${section.title}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${section.getRemoteIdOverride()}" }

            if (sectionObserver != null) {
                section.addObserver(sectionObserver)
            }
            section.forceTocRefresh = false
            section.loadingState = true

            // Up to limit known items with non-null ids are sent per section, so the server can
            // answer with abbreviated items for them. An id found in several sections maps to one
            // entry, the last one seen.
            section.items.filter { it.id != null }.take(limit).forEach {
                existingItemsInfo[it.id!!] = it
            }
        }

        val itemIdsBody = if (existingItemsInfo.isNotEmpty()) {
            // Builds "item=a&item=b" for ids a and b; with no ids the body is empty.
            val itemIds = existingItemsInfo.values.joinToString(separator = "&item=", prefix = "item=") { feedItem ->
                feedItem.id.orEmpty()
            }
            itemIds.toByteArray()
        } else {
            byteArrayOf()
        }

        val body = itemIdsBody.toRequestBody(FORM_MEDIA_TYPE)
        val updateResults = UpdateResults()

        val api = FlipboardManager.instance.accountService.api
        val response = api.updateFeedWithOptions(sectionUpdateIds, wasAutoRefresh, limit, coverIds, isNgl, extraParams, body)

        // One pipeline shared by all sections. bindTo ties it to the activity when one is given,
        // and publish makes it connectable, so the request runs once however many sections
        // subscribe.
        val publishedItems = response.bindTo(activityToBindTo).subscribeOnIoThread()
                .flatMap { parseFeedItems(it) }
                .map {
                    // An abbreviated item (id without type) stands for an item that is already known
                    val itemID = it.id
                    when {
                        // Items with a type or without an id pass unchanged. An id-only item is
                        // swapped for the cached FeedItem with that id, which takes the new
                        // sectionID so the per-section filter routes it. If no cached item
                        // matches, the untyped item goes on and isItemProcessable drops it.
                        itemID == null || it.type != null -> it
                        else -> {
                            existingItemsInfo[itemID]?.let { feedItem ->
                                feedItem.sectionID = it.sectionID
                                feedItem
                            } ?: run {
                                log.d { "[$taskId]     couldn't find existing item match for abbreviated item ($itemID)" }
                                it
                            }
                        }
                    }
                }
                .filter { isItemProcessable(taskId, it) }
                .takeUntil { handleResetUser(taskId, it) }
                .filter { !processUserMetadata(taskId, user, it, updateResults) }
                .doOnComplete { processUserStateChanges(taskId, user, updateResults) }
                .doFinally { finishRefresh(user, taskId) }
                .publish()

        // Every section subscribes before the connect call below; a subscriber added after connect
        // would miss items already emitted.
        sectionsHash.forEach { entry ->
            val (sectionUpdateId, section) = entry
            val oldItems = section.items
            // limit is only a capacity hint; the list starts empty, so a refresh result holds only
            // items from this response.
            val sectionUpdateResults = FetchResult(ArrayList<FeedItem>(limit), true)

            var isFirstItem = true
            publishedItems.bindTo(activityToBindTo)
                    .filter { it.sectionID == sectionUpdateId }
                    .doOnSubscribe {
                        log.d { "[$taskId]     [${section.title}] FETCH_TRIGGERED" }
                        section.updates.onNext(Section.FeedUpdate.Idle(isLoadMore = false))
                    }
                    .doOnNext {
                        if (isFirstItem) {
                            isFirstItem = false
                            log.d { "[$taskId]     [${section.title}] FETCH_STARTED (itemCount=${section.items.size})" }
                            // setLocalSection(false) is called only once data for this section
                            // arrives; the end-of-stream item may set it back to true.
                            section.setLocalSection(false)
                            section.updates.onNext(Section.FeedUpdate.Started(isLoadMore = false))
                        }
                    }
                    .concatMap { item ->
                        // Items that reference social sections get their social info fetched
                        if (item.items?.any { it.section?.socialId != null } == true) {
                            fetchSocialSections(item)
                        } else {
                            Observable.just(item)
                        }
                    }
                    .doOnNext { processFeedItem(taskId, user, it, section, false, !wasAutoRefresh && limit > 0, sectionUpdateResults) }
                    .doOnComplete { onSectionRefreshed(limit, section, wasAutoRefresh, oldItems) }
                    .doOnError {
                        val flipboardManager = FlipboardManager.instance
                        when {
                            !flipboardManager.networkManager.isConnected -> {
                                log.d { "[$taskId]     [${section.title}] NETWORK UNAVAILABLE (connected=${flipboardManager.networkManager.connectionType}, paused=${flipboardManager.networkManager.isPaused})" }
                            }
                            else -> {
                                log.d(it) { "[$taskId]     [${section.title}] EXCEPTION" }
                                if (ConfigHolder.config.logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkException(it)) {
                                    val exc = IllegalStateException("Feed refresh failed", it)
                                    Utils.logExceptionWithExtra(exc, "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.remoteId}\nupdateId=$sectionUpdateId\nsectionUpdateIds=$sectionUpdateIds")
                                }
                            }
                        }

                        // Same as for load-more, but END_UPDATE carries true for a refresh.
                        section.notifyUpdate(Section.UpdateType.EXCEPTION, it)
                        section.notifyUpdate(Section.UpdateType.END_UPDATE, true)
                        section.updates.onNext(Section.FeedUpdate.Failed(isLoadMore = false, exception = it))
                        sectionUpdateResults.notifiedFetchEnd = true
                    }
                    .doFinally { finishSectionRefresh(section, sectionUpdateResults, updateFeedObserver, updatableSections) }
                    .subscribe(ObserverAdapter<FeedItem>())
        }

        // Starts the request; all per-section subscriptions are in place by now.
        publishedItems.connect()

        // true means the request was started, not that it succeeded.
        return true
    }

    /**
     * With a limit of 0 nothing is recorded. For a manual refresh, Refresh is posted when the new
     * list equals the start of the old one: old a,b,c and new a,b posts the event, but new d,a
     * does not.
     */
    private fun onSectionRefreshed(limit: Int, section: Section, wasAutoRefresh: Boolean, oldItems: List<FeedItem>) {
        if (limit > 0) {
            section.setLastUpdateTime(System.currentTimeMillis())
            section.notifyItemsChanged()

            if (!wasAutoRefresh && section.items == oldItems.take(section.items.size)) {
                Section.eventBus.post(Section.SectionEvent.Refresh(section))
            }
        }
    }

    /**
     * Called from each section's doFinally, so with several sections updateFeedObserver receives
     * onNext with the whole updatable list and onComplete once per section.
     */
    private fun finishSectionRefresh(
            section: Section,
            sectionUpdateResults: FetchResult,
            updateFeedObserver: Observer<List<Section>>?,
            updatableSections: List<Section>
    ) {
        section.clearRemoteIdOverride()

        section.loadingState = false

        // Sends the closing signals only when neither the end-of-stream item nor the error path
        // already did.
        if (!sectionUpdateResults.notifiedFetchEnd) {
            section.notifyUpdate(Section.UpdateType.END_UPDATE, true)
            section.updates.onNext(Section.FeedUpdate.Empty(isLoadMore = false))
            sectionUpdateResults.notifiedFetchEnd = true
        }

        updateFeedObserver?.run {
            onNext(updatableSections)
            onComplete()
        }
    }

    private fun finishRefresh(user: UserSession, taskId: Long) {
        log.d { "[$taskId] << REFRESH END (all section refreshes completed!)" }
        user.removeDuplicateSections()
    }

    /**
     * HttpException counts as a network error here, so HTTP error statuses are reported only when
     * logUpdateFeedFailuresCausedByNetworkErrors is set.
     */
    private fun isNetworkException(throwable: Throwable): Boolean {
        return (throwable is HttpException
                || throwable is UnknownHostException
                || throwable is SocketException
                || throwable is SocketTimeoutException
                || throwable is SSLException)
    }

    private fun isItemProcessable(
            taskId: Long,
            item: FeedItem
    ): Boolean {
        return when {
            // Abbreviated items with no cached match also end here, since their type is null.
            item.type == null -> {
                log.d { "[$taskId]     skipping item (item has no type, may be the end-of-stream item)" }
                false
            }

            // Only a null child list is rejected; a sidebar group with an empty list still passes.
            item.isSidebar && item.sidebarType == "group" && item.items == null -> {
                log.d { "[$taskId]     skipping item (item is a sidebar group, but has no child items)" }
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Invoked for every parsed item in an update stream to determine if it contains new user state info.
     *
     * @param user The User object for this logged-in account.
     */
    private fun processUserMetadata(
            taskId: Long,
            user: UserSession,
            item: FeedItem,
            updateResults: UpdateResults
    ): Boolean {
        // Returns true for every userMetadata item, even one with no user payload, so the caller's
        // filter drops it either way.
        return if (item.isType("userMetadata")) {
            log.d { "[$taskId]     processing user meta data" }

            item.user?.let { userServices ->
                if (user.hasUid()) {
                    userServices.stateRevisions?.user?.let {
                        // processUserStateChanges treats a revision of 0 as no revision.
                        updateResults.revision = it.toInt()
                        log.d { "[$taskId]     processing user meta data - discovered new user state revision" }
                    }

                    user.syncServices(userServices.myServices)
                } else if (userServices.userid > 0) {
                    log.d { "[$taskId]     processing user meta data - found new user ID: ${userServices.userid}" }

                    user.uid = userServices.userid.toString()
                    updateResults.foundNewUserId = true
                }

                // Set whether or not a uid was known.
                user.apEligible = userServices.apEligible
                user.apEnabled = userServices.apEnabled

                ExperimentsManager.saveServerExperiments(userServices.experiments)
            }
            true
        } else {
            false
        }
    }

    /**
     * Invoked after a feed update completes to ensure any user state revision changes are processed.
     */
    private fun processUserStateChanges(
            taskId: Long,
            user: UserSession,
            updateResults: UpdateResults
    ) {
        // At most one branch runs: a nonzero revision takes precedence, and in that case a newly
        // found user id is not passed through applyChange.
        when {
            updateResults.revision != 0 -> {
                log.d { "[$taskId]     checking for new user state revision" }
                user.checkRevision(updateResults.revision)
            }

            updateResults.foundNewUserId && user.hasSections() -> {
                log.d { "[$taskId]     updating to new user ID in user state" }
                user.applyChange(null)
            }
        }
    }

    /**
     * Runs inside the stream. resetUserByFlap is called before takeUntil completes, and the
     * resetUser item itself still passes downstream.
     */
    private fun handleResetUser(
            taskId: Long,
            item: FeedItem
    ): Boolean {
        val isResetUser = item.type.safeContains("meta") && item.action == "resetUser"
        if (isResetUser) {
            log.d { "[$taskId]     resetting user" }
            FlipboardManager.instance.resetUserByFlap()
        }
        return isResetUser
    }

    internal fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        // Picks the JSON reader by feature flag. The !! throws if the chosen conversion returns
        // null; thrown inside the caller's flatMap, that reaches the stream as an error.
        val itemIterator = when (FeatureFlags.current.useGsonJsonReader) {
            true -> responseBody.byteStream().toGsonJsonIterator(FeedItemTypeToken())
            else -> responseBody.byteStream().toJsonIterator(FeedItem::class.java)
        }!!

        // Iteration starts only on subscription, on the scheduler chosen by
        // subscribeOnComputation.
        val items = Observable.create<FeedItem> { emitter -> emitItems(itemIterator, emitter) }

        return items.subscribeOnComputation()
    }

    private fun emitItems(itemIterator: JsonStreamIterator<FeedItem>, emitter: ObservableEmitter<FeedItem>) {
        // RxJava runs the cancellable on disposal and after onComplete or onError, so the iterator
        // is closed on every exit.
        emitter.setCancellable { closeIterator(itemIterator) }

        while (itemIterator.hasNext()) {
            try {
                emitter.onNext(itemIterator.next())
            } catch (e: NoSuchElementException) {
                log.i(e) { "Could not parse json properly" }
            }
        }

        emitter.onComplete()
    }

    private fun closeIterator(itemIterator: JsonStreamIterator<FeedItem>) {
        itemIterator.close()
    }

    /**
     * Returns a unique task ID to help us correlate the threads spawned during a single process.
     * @return The next available task ID (thread safe).
     */
    @Synchronized
    private fun nextTaskId(): Long {
        // Post-increment: returns the current value, then advances the counter.
        return this.taskCounter++
    }

    private fun canRefreshSection(
            taskId: Long,
            user: UserSession,
            section: Section,
            loadMore: Boolean
    ) = when {
        // Checks run in order and the first match wins; a section that is loading is skipped for
        // that reason even if it is also local.
        section.isItemSection -> {
            log.d { "[$taskId]     [${section.title}] skipping section (section is synthetically created on the client; it should never be updated)" }
            false
        }

        section.isLoading -> {
            log.d { "[$taskId]     [${section.title}] skipping section (another update request for this section is already in progress)" }
            false
        }

        loadMore && section.isLocalSectionCheck -> {
            log.d { "[$taskId]     [${section.title}] skipping section (trying to load more items, but already reached end of feed)" }
            // A refused load-more also clears forceTocRefresh, as a started fetch does.
            section.forceTocRefresh = false
            false
        }

        // An account is required only for services FlipboardManager knows; sections of unknown
        // services pass this check.
        FlipboardManager.instance.isServiceKnown(section.remoteId) && !user.hasAccountForService(section.remoteId) -> {
            log.d { "[$taskId]     [${section.title}] skipping section (not logged in to section's service account)" }
            false
        }

        else -> true
    }
}
