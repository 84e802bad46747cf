package core

import app.magazine.MagazineRepository
import dagger.hilt.android.EntryPointAccessors
import flipboard.service.FlipboardManager
import invite.InviteRepository

/**
 * Bell notifications of one magazine (its "content updates" switch), on top of the bell
 * subscriptions kept by [MagazineRepository].
 */
class CoreMagazineRepository private constructor(repository: Lazy<MagazineRepository>) {

    constructor(magazineRepository: MagazineRepository) : this(lazyOf(magazineRepository))

    /** Made without a repository: one on the app's content API, reached through the application component. */
    constructor() : this(lazy {
        MagazineRepository(
            EntryPointAccessors.fromApplication(
                FlipboardManager.instance.appContext,
                InviteRepository.FlapServiceHolder::class.java,
            ).getApplicationComponent()
        )
    })

    private val magazineRepository: MagazineRepository by repository

    /** Whether the current user gets notified of new items in the magazine [feedId]. */
    suspend fun fetchNotificationsEnabled(feedId: String): Boolean =
        magazineRepository.getMagazineSubscriptionStatus(feedId)

    /** Turns the notifications of the magazines [sectionIds] on or off; true when the server agreed. */
    suspend fun setNotificationsEnabled(enabled: Boolean, sectionIds: List<String>): Boolean =
        magazineRepository.setMagazineNotificationStatus(enabled, sectionIds)
}
