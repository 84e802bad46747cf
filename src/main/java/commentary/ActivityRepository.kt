package commentary

import eb.ActivityItem
import api.client.FlapService
import app.feed.ServiceType
import flipboard.service.FlipboardManager
import mapping.ResponseMapper
import network.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Caches [ActivityItem] instances keyed by social id and keeps their like state
 * in sync for the current Flipboard account.
 */
public class ActivityRepository(
    private val flapService: FlapService,
    private val flipboardManager: FlipboardManager,
) {
    /**
     * Holds at most 500 items; past that, the least recently used entry is evicted.
     */
    private val activityCache = androidx.collection.LruCache<String, ActivityItem>(500)

    public suspend fun fetchActivity(
        itemIds: List<String>,
    ) {
        // The request runs on the IO dispatcher. Any result that is not NetworkResult.Success
        // becomes null, so a failed fetch leaves the cache untouched.
        val items =
            withContext(Dispatchers.IO) {
                (ResponseMapper.toResult(flapService.postActivity(itemIds)) { it.toActivityItems() } as? NetworkResult.Success<List<ActivityItem>>)
                    ?.data
            }

        // An item whose socialId is already cached replaces the older entry.
        items?.forEach { activityCache.put(it.socialId, it)}
    }

    /**
     * Answers only from the cache: false when there is no "flipboard" account or the item was
     * never fetched or has been evicted.
     */
    public fun isLiked(socialId: String): Boolean {
        val currentSectionUser = flipboardManager.getCurrentUser().findAccountByService("flipboard")
        return currentSectionUser != null &&  activityCache.get(socialId)?.isLikedBy(ServiceType.flipboard,currentSectionUser.userid) ?: false
    }

    public suspend fun setLiked(
        socialId: String,
        isLiked: Boolean,
    ) {
        // Without a "flipboard" account, no like or unlike request is sent.
        val currentSectionUser = flipboardManager.getCurrentUser().findAccountByService("flipboard") ?: return
        // The remote call comes first, so if it throws, the cached like state is not changed.
        if (isLiked) flapService.likeItem(socialId) else flapService.unlikeItem(socialId)
        var cachedActivityItem = activityCache.get(socialId)
        // Items missing from the cache are not added here, so isLiked still returns false for
        // them.
        if (cachedActivityItem != null) {
           cachedActivityItem.updateLiked(isLiked= isLiked,
                                serviceName = ServiceType.flipboard,
                                serviceId = currentSectionUser.userid,
                                authorServiceUsername = currentSectionUser.getScreenname(),
                                authorDisplayName = currentSectionUser.getName(),
                                authorAvatarImage = currentSectionUser.getProfileImageUrl())
        }
    }
}
