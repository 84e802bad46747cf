package notification

import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import observers.SimpleObserver
import flipboard.login.OnboardingController
import scheduler.MainThreadScheduler

/**
 * Holds [Section]s and [FeedRefreshState]s for the different [NotificationTab]s
 */
class NotificationsRepository(
    private val flipboardManager: FlipboardManager
) {
    /**
     * Section representing the [NotificationTab.ACTIVITY] feed
     */
    private val activitySection = createSection(NotificationTab.ACTIVITY)

    /**
     * Section representing the [NotificationTab.CONVERSATIONS] feed
     */
    private val conversationsSection = createSection(NotificationTab.CONVERSATIONS)

    /**
     * Section representing the [NotificationTab.CONTENT] feed
     */
    private val contentSection = createSection(NotificationTab.CONTENT)

    /**
     * Observable [FeedRefreshState] for the [activitySection]
     */
    private val activityState: MutableStateFlow<FeedRefreshState> =
        MutableStateFlow(FeedRefreshState(null))

    /**
     * Observable [FeedRefreshState] for the [conversationsSection]
     */
    private val conversationsState: MutableStateFlow<FeedRefreshState> =
        MutableStateFlow(FeedRefreshState(null))

    /**
     * Observable [FeedRefreshState] for [contentSection]
     */
    private val contentState: MutableStateFlow<FeedRefreshState> =
        MutableStateFlow(FeedRefreshState(null))

    /**
     * The userId for the logged-in user at startup or after login
     */
    private var userId: String?

    init {
        userId = flipboardManager.currentUser.uid
        OnboardingController._onboardingStateConflatedSubject.events()
            .doOnNext {
                val newUserId = flipboardManager.currentUser.uid
                if (userId != newUserId) {
                    userId = newUserId
                    refreshAll()
                }
            }
            .subscribe(SimpleObserver())
    }

    /**
     * Create a [Section] for the given [notificationType]
     */
    private fun createSection(notificationType: NotificationTab) =
        Section(notificationType.feedId, null, null, "flipboard", null, false).apply {
            setFlagged(true)
            updates
                .asObservable()
                .observeOn(MainThreadScheduler.mainThread())
                .doOnNext {
                    when (it) {
                        is Section.FeedUpdate.Idle ->
                            if (!it.isLoadMore) {
                                setStateForType(notificationType, true)
                            }
                        is Section.FeedUpdate.Empty -> {
                            val sectionItems = items
                            if (sectionItems.isNotEmpty()) {
                                FlipboardManager.getInstance().updateSidebar(this, sectionItems)
                                FlipboardManager.getInstance().currentUser.setUnreadCount(0)
                            }
                            setStateForType(notificationType, false)
                        }
                        is Section.FeedUpdate.Failed -> {
                            setStateForType(notificationType, false)
                        }
                        else -> {
                            // no-op
                        }
                    }
                }
                .subscribe(SimpleObserver())
        }

    /**
     * Finds the [Section] of the [NotificationTab] whose feed id or alternative feed id matches [feedId]
     */
    fun findSection(feedId: String): Section? =
        NotificationTab.entries
            .firstOrNull {
                Section.isSameRemoteId(it.feedId, feedId) || Section.isSameRemoteId(it.alternativeFeedId, feedId)
            }
            ?.let { getSection(it) }

    fun getSection(notificationType: NotificationTab): Section =
        when (notificationType) {
            NotificationTab.ACTIVITY -> activitySection
            NotificationTab.CONVERSATIONS -> conversationsSection
            NotificationTab.CONTENT -> contentSection
        }

    fun getStateFlow(notificationType: NotificationTab): MutableStateFlow<FeedRefreshState> =
        when (notificationType) {
            NotificationTab.ACTIVITY -> activityState
            NotificationTab.CONVERSATIONS -> conversationsState
            NotificationTab.CONTENT -> contentState
        }

    /**
     * Fetches the next page of items for the given [notificationType] if it already has items
     */
    fun refreshIfStale(notificationType: NotificationTab) {
        val section: Section = getSection(notificationType)
        if (section.hasItems()) {
            FeedUpdater.loadMoreForSection(section, false)
        }
    }

    /**
     * Fetches any new items across all feeds
     */
    fun refreshAll() {
        NotificationTab.entries.forEach { refreshSection(it) }
    }

    /**
     * Fetch any new notifications for the given [notificationType]
     * @param notificationType The feed to be fetched
     * @param onlyRefreshIfEmpty Whether or not to only fetch notifications if no cached notifications are available
     * @return If a fetch was started
     */
    fun refreshSection(
        notificationType: NotificationTab,
        onlyRefreshIfEmpty: Boolean = false
    ): Boolean {
        val section: Section = getSection(notificationType)
        return if (section.hasItems() && onlyRefreshIfEmpty) {
            false
        } else {
            FeedUpdater.refreshSection(
                section,
                false,
                false,
                ConfigSettingStore.getConfig().notificationFetchLimitOverride
            )
        }
    }

    /**
     * Set the [Section] and [FeedRefreshState] for this [NotificationTab]
     */
    private fun setStateForType(notificationType: NotificationTab, refreshing: Boolean) {
        val loggedIn = flipboardManager.currentUser.isLoggedIn()
        val stateFlow: MutableStateFlow<FeedRefreshState> = getStateFlow(notificationType)
        stateFlow.update {
            FeedRefreshState(getSection(notificationType).takeIf { loggedIn }, refreshing)
        }
    }

    companion object {
        // Built once per app: the test host runs one app after another in the same process
        private var instanceHolder: NotificationsRepository? = null

        @JvmStatic
        @Synchronized
        fun getInstance() = FlipboardManager.getInstance().let { app ->
            instanceHolder?.takeIf { it.flipboardManager === app } ?: NotificationsRepository(app).also { instanceHolder = it }
        }
    }
}
