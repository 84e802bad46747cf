package core

import app.magazine.MagazineRepository

/**
 * Bell notifications of one magazine (its "content updates" switch), on top of the bell
 * subscriptions kept by [MagazineRepository].
 */
class CoreMagazineRepository(private val magazineRepository: MagazineRepository) {

    /** Whether the current user gets notified of new items in the magazine [feedId]. */
    suspend fun fetchNotificationsEnabled(feedId: String): Boolean =
        magazineRepository.getMagazineSubscriptionStatus(feedId)

    /** Turns the notifications of the magazines [sectionIds] on or off; true when the server agreed. */
    suspend fun setNotificationsEnabled(enabled: Boolean, sectionIds: List<String>): Boolean =
        magazineRepository.setMagazineNotificationStatus(enabled, sectionIds)
}
