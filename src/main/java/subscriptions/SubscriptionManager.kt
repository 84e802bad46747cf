package subscriptions

import app.magazine.MagazineRepository
import kotlinx.coroutines.flow.Flow

/**
 * The magazines whose bell notifications the user subscribed to, as the magazine cover's bell
 * shows and changes them (backed by [MagazineRepository]).
 */
class SubscriptionManager(private val magazineRepository: MagazineRepository) {

    /** Loads the subscribed magazines from the server. */
    suspend fun load() {
        magazineRepository.fetchSubscribedMagazines()
    }

    /** The remote ids of the subscribed magazines, updated as they change. */
    fun subscribedSectionIds(): Flow<List<String>> = magazineRepository.subscribedIdsFlow

    /** Subscribes to (or unsubscribes from) the magazines [sectionIds]; false when that failed. */
    suspend fun setSubscribed(subscribe: Boolean, sectionIds: List<String>): Boolean =
        magazineRepository.setMagazineNotificationStatus(subscribe, sectionIds)
}
