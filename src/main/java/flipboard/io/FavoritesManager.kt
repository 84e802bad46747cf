/*
 * Keeps the logged-in user's home-carousel favorites. Add, remove, move and opt-out calls send the
 * stored version to the server, and their results lead back to a cache write or a reload through
 * fetchFavorites. fetchFavorites returns the cached list when its version is at least the stored
 * one, and otherwise asks the server and caches the reply. The mapped results pass through
 * convertFeedSection, which adds each Section to the shared favorites set. Loaded events go out on
 * eventSubject, and the listener set up in init turns some of them into a delayed boards fetch.
 */
package flipboard.io

import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import rx.ConflatedState
import rx.DisposableObserver
import util.Optional2
import java.util.concurrent.TimeUnit

object FavoritesManager {
    /**
     * Set by FavoritesWithVersionMapper to the size of the last user-favorites list; opted-out
     * sections are not counted.
     */
    internal var favoriteCount: Int = 0
    val eventSubject = ConflatedState<FavoritesEvent>()
    /**
     * convertFeedSection adds to this set and only clearFavorites empties it, so a reload does not
     * drop sections the server stopped returning.
     */
    internal var favorites: Set<Section> = emptySet()

    /**
     * With a private constructor, subclasses must be declared inside this class, and Loaded is the
     * only one.
     */
    abstract class FavoritesEvent private constructor() {
        class Loaded(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesEvent()
    }

    init {
        // Only Loaded events with an unrooted board pass. debounce waits until 3 seconds pass with
        // no further passing event, so a burst of loads causes one boards fetch.
        eventSubject.observe().filter(UnrootedFeedPredicate).debounce(3, TimeUnit.SECONDS).doOnNext(FavoritesRefreshConsumer).subscribe()
    }

    @JvmStatic
    fun saveVersion(version: Int) {
        // This value goes with every add, move, remove and fetch call, and it sets the minimum
        // version fetchFavorites accepts from the cache.
        userDataCache.put("version", version)
    }

    @JvmStatic
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // After any emitted result, MoveFavoritesReloader drops the cached list and refetches, so
        // callers get the server's order.
        return FlipboardApp.instance().accountService.flapClient.moveCarouselFavorite(
                this.cachedVersion, fromIndex, toIndex
            ).subscribeOnIoThread().flatMap(MoveFavoritesReloader)
    }

    internal fun convertFeedSection(section: FeedSection): Section {
        // A non-empty todayFeed id wins. For example, todayFeed A with remoteid B looks up A,
        // while a null or empty todayFeed uses B.
        val remoteId = when {
            section.todayFeed.isNullOrEmpty().not() -> section.todayFeed
            else -> section.remoteid
        }
        var s = FlipboardApp.instance().currentUser.findSectionById(remoteId)
        // If the user has no section with this id, the favorites set is checked next, then a new
        // Section is made. The !! throws there when both ids are null.
        if (s == null) {
            // first search the local state
            s = favorites.firstOrNull { it.remoteId == remoteId }
                ?: Section(TocSection(remoteId!!))
        }

        // the section may be keyed by its todayFeed id, so keep the real feed id as searchQuery
        s.setSearchQuery(section.remoteid)
        // Server fields overwrite the found Section's metadata, so an existing object is refreshed
        // in place each load.
        s.tocSectionRef.also {
            it.feedType = section.feedType
            it._private = section._private
            it.service = section.service
            it.title = section.title
            it.description = section.description
            it.image = section.image
            it.boardId = section.boardId
            it.subsections = section.subsections ?: emptyList()
            it.isTodayFeed = section.todayFeed.isNullOrEmpty().not()
        }.also {
            s.meta.also {
                it.mastheadLogoLight = section.mastheadLogoLight
                it.mastheadLogoDark = section.mastheadLogoDark
                it.dynamicFeed = section.dynamicFeed
                it.mastHeadAvatarLight = section.mastheadAvatarImageLight
            }
        }

        // Adds only and never removes here; opted-out sections also land in this set.
        favorites = favorites + s
        return s
    }

    @JvmStatic
    fun addFavorite(
        sectionToAdd: Section,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        // The usage event is submitted before the request, so it is recorded even if the add
        // fails.
        submitUsageEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        val responseObservable =
            FlipboardApp.instance().accountService.flapClient.addCarouselFavorite(cachedVersion, sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.imageUrl)
        return handleAddResponse(responseObservable)
    }

    @JvmStatic
    fun clearFavorites() {
        // Resets the cache and the in-memory set; favoriteCount keeps its last value.
        userDataCache.clear()
        favorites = emptySet()
    }

    internal fun reloadFavorites(): Observable<FavoritesAndOptOuts> {
        // With the cached list gone, fetchFavorites finds no value and goes to the server.
        userDataCache.remove("favorites")
        return fetchFavorites()
    }

    @JvmStatic
    fun findFavorite(sectionId: String): Section? {
        return favorites.firstOrNull { it.matchesRemoteId(sectionId) }
    }

    @JvmStatic
    fun getFavoritesByService(service: String): List<Section> {
        return favorites.filter { it.getService() == service }
    }

    @JvmStatic
    val cacheSnapshot: Map<String, Any?>
        get() = userDataCache.getAll()

    @JvmStatic
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        // A local flag set only when a server reply has a non-null list, so Loaded is emitted for
        // fresh server data, not for cache hits or error fallbacks.
        var loaded = false
        // Logged-out users get empty lists without touching the cache. Otherwise the mapping after
        // observeOnMainThread runs on the main thread, and that is where the favorites set and
        // count change.
        return if (FlipboardApp.instance().currentUser.isLoggedIn()) {
            ((Observable.fromCallable { this.loadCachedFavorites() }).subscribeOnIoThread().flatMap { result ->
                val cached = result.get()
                when {
                    // For example, a cached version 5 with stored version 5 is used, while stored
                    // version 6 sends the request to the server.
                    cached?.value != null && cached.version >= cachedVersion -> Observable.just(cached)
                    else -> FlipboardApp.instance().accountService.flapClient.getCarouselFavorites(cachedVersion, System.currentTimeMillis()).map(FavoritesResponseMapper).doOnNext {
                        if (it.value != null) {
                            userDataCache.put("favorites", it)
                            saveVersion(it.version)
                            loaded = true
                        }
                    }.onErrorReturn {
                        // A server error yields the stale cached copy if there is one, otherwise
                        // empty lists at the stored version, so the stream does not fail.
                        cached ?: FavoritesWithVersion(
                            emptyList(),
                            emptyList(),
                            cachedVersion
                        )
                    }
                }
            }).observeOnMainThread().map(FavoritesWithVersionMapper).doOnNext {
                if (loaded) {
                    eventSubject.emit(FavoritesEvent.Loaded(it))
                }
            }
        } else {
            Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
        }
    }

    private fun loadCachedFavorites(): Optional2<FavoritesWithVersion> {
        var result: Optional2<FavoritesWithVersion>
        // Any exception while reading or checking the entries becomes an empty Optional2, which
        // fetchFavorites treats as a cache miss.
        try {
            val cached = userDataCache.get("favorites", FavoritesWithVersion::class.java)
            // fail on null entries restored from the cache
            cached?.value?.forEach { it as FeedSection }
            result = Optional2(cached)
        } catch (e: Exception) {
            e.printStackTrace()
            result = Optional2(null)
        }
        return result
    }

    @JvmStatic
    val cachedVersion: Int
        get() = userDataCache.get("version", Int::class.java) ?: 0

    private fun handleAddResponse(observable: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        // The checker runs first, so flatMap reloads only after a successful add.
        return observable.subscribeOnIoThread().doOnNext(AddFavoritesChecker).flatMap(AddFavoritesReloader)
    }

    private fun handleFavoritesResponse(observable: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        // FavoritesResponseHandler caches any result list and publishes a Loaded event.
        return observable.doOnNext(FavoritesResponseHandler)
    }

    private fun submitUsageEvent(sectionToAdd: Section, action: UsageEvent.EventAction, navFrom: String) {
        val favoritedNotUnfavorited = UsageEvent.create(action, UsageEvent.EventCategory.section)
        favoritedNotUnfavorited.set(UsageEvent.CommonEventData.section_id, sectionToAdd.remoteId)
        favoritedNotUnfavorited.set(UsageEvent.CommonEventData.nav_from, navFrom)
        favoritedNotUnfavorited.set(UsageEvent.CommonEventData.type, sectionToAdd.feedType)
        // ad_id is set only for a positive sortIndex. The ad_id, ad_type and referring_section_id
        // keys carry sortIndex, sectionName and sectionDescription.
        if (sectionToAdd.sortIndex > 0) {
            favoritedNotUnfavorited.set(UsageEvent.CommonEventData.ad_id, sectionToAdd.sortIndex)
        }
        favoritedNotUnfavorited.set(UsageEvent.CommonEventData.ad_type, sectionToAdd.sectionName)
        favoritedNotUnfavorited.set(UsageEvent.CommonEventData.referring_section_id, sectionToAdd.sectionDescription)
        favoritedNotUnfavorited.submit()
    }

    fun optOutOfCarousel(section: Section): Observable<FavoritesResponse> {
        // Opt-outs are sent by search query, which convertFeedSection sets to the feed's remoteid
        // even when the Section is keyed by todayFeed.
        return handleFavoritesResponse((FlipboardApp.instance().accountService.flapClient.addCarouselFavoriteOptOuts(listOf(section.getSearchQuery()))).subscribeOnIoThread())
    }

    fun removeFavorite(
        sectionToRemove: Section,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    fun removeFavorites(
        sectionsToRemove: List<Section>,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        // Each section gets its own unfavorite event before the single request.
        sectionsToRemove.forEach { sectionToRemove ->
            submitUsageEvent(sectionToRemove, UsageEvent.EventAction.unfavorite, navFrom)
        }
        // Removal sends searchQuery ids, while adds send remoteId.
        val responseObservable = FlipboardApp.instance().accountService.flapClient.removeCarouselFavoriteSections(
            cachedVersion, sectionsToRemove.map { it.searchQuery })

        return responseObservable.subscribeOnIoThread().doOnNext(SectionSaveConsumer(sectionsToRemove)).flatMap(CachedSectionsMapper)
    }

    fun restoreCarouselFavorite(section: Section): Observable<FavoritesResponse> {
        return handleFavoritesResponse((FlipboardApp.instance().accountService.flapClient.removeCarouselFavoriteOptOuts(listOf(section.getSearchQuery()))).subscribeOnIoThread())
    }

    fun addFavorites(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<FavoritesAndOptOuts> {

        sectionsToAdd.forEach { sectionToAdd ->
            val navFrom = if (sectionToAdd.isBypassCache()) "branch_deep_link" else originalNavFrom
            submitUsageEvent(sectionToAdd, UsageEvent.EventAction.favorite, navFrom)
        }
        val responseObservable = FlipboardApp.instance().accountService.flapClient.addCarouselFavoriteSections(
            cachedVersion, sectionsToAdd.map { it.remoteId }
        )
        return handleAddResponse(responseObservable)
    }

    fun syncFavorites() {
        // Logged-out users are skipped with no request.
        if (!FlipboardApp.instance().currentUser.isLoggedIn()) {
            return
        }
        val responseObservable = FlipboardApp.instance().accountService.flapClient.getCarouselFavorites(cachedVersion, System.currentTimeMillis())
        // The reply matters only through FavoritesResponseHandler's cache write and refresh; the
        // subscriber ignores it.
        handleFavoritesResponse(responseObservable.subscribeOnIoThread()).subscribe(DisposableObserver())
    }

    fun getFavoritesByRootTopic(rootTopicId: String): List<Section> {
        // Topic feeds match on their own remote id and board feeds on meta.rootTopic. A board
        // without a root topic never matches, and neither does any other feed type.
        return favorites.filter { section ->
            when {
                section.isTopicFeed -> Section.isSameRemoteId(rootTopicId, section.remoteId)
                section.isBoardFeed -> section.meta.rootTopic?.let { Section.isSameRemoteId(rootTopicId, it) } ?: false
                else -> false
            }
        }
    }

    fun reloadFavoritesNow() {
        reloadFavorites().subscribe(DisposableObserver())
    }

    fun countStaticFeeds(): Int {
        // This counts over the whole favorites set, including opted-out sections, unlike
        // favoriteCount.
        return favorites.count { !it.meta.dynamicFeed }
    }

    fun getFavoriteCount() = favoriteCount

    fun containsSection(section: Section): Boolean {
        return favorites.any { it.isSameRemoteSection(section) }
    }

    /**
     * Exact id equality, unlike containsSection and findFavorite, which use the Section matching
     * methods.
     */
    fun containsRemoteId(remoteId: String) = favorites.any { it.remoteId == remoteId }

    const val MAX_CAROUSEL_SIZE = 8
}
