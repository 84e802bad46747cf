package eb

import app.feed.ServiceType
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** Kinds of social activity on an item, by the names the server sends. */
enum class ActivityType {
    like,
    comment,
    share,
}

/** Who did an activity: its kind, the service and the author's id, names and avatar. */
class BrandSafetyAware(
    val type: ActivityType,
    val service: ServiceType,
    val userId: String?,
    val authorUsername: String?,
    val authorDisplayName: String?,
    val authorDescription: String?,
    val authorImage: ValidImage?,
)

/** One social activity on an item. */
sealed class Activity(val info: BrandSafetyAware) {
    val type: ActivityType
        get() = info.type
    val service: ServiceType
        get() = info.service
    val userId: String?
        get() = info.userId
}

/** A like. */
class ActionDispatcher(info: BrandSafetyAware) : Activity(info)

/** A comment. */
class ViewFinders(
    info: BrandSafetyAware,
    val id: String,
    val text: String,
    val sectionLinks: List<ValidSectionLink>?,
    val dateCreated: Long?,
    val canDelete: Boolean,
) : Activity(info)

/**
 * The social activity of one item (by its social id): counters and the likes, comments and shares.
 * The like list and count change when the current user likes or unlikes the item.
 */
class ActivityItem(
    val socialId: String,
    val subscribersCount: Int,
    val authorFollowerCount: Int,
    val authorFediverseFollowerCount: Int?,
    likeCount: Int,
    val commentCount: Int,
    val shareCount: Int,
    likes: List<ActionDispatcher>,
    val comments: List<ViewFinders>,
    val shares: List<Activity>,
) {
    var likeCount: Int = likeCount
        private set
    var likes: List<ActionDispatcher> = likes
        private set

    fun isLikedBy(service: ServiceType, serviceId: String?): Boolean =
        serviceId != null && likes.any { it.service == service && it.userId == serviceId }

    /** Adds or removes the like of the given user, keeping [likeCount] in step. */
    fun updateLiked(
        isLiked: Boolean,
        serviceName: ServiceType,
        serviceId: String?,
        authorServiceUsername: String?,
        authorDisplayName: String?,
        authorAvatarImage: String?,
    ) {
        if (isLiked == likes.any { it.service == serviceName && it.userId == serviceId }) return
        if (isLiked) {
            val author = BrandSafetyAware(
                ActivityType.like,
                serviceName,
                serviceId,
                authorServiceUsername,
                authorDisplayName,
                null,
                authorAvatarImage?.let { ValidImage.create(originalURL = it, largeURL = it) },
            )
            likes = likes + ActionDispatcher(author)
            likeCount++
        } else {
            likes = likes.filterNot { it.service == serviceName && it.userId == serviceId }
            likeCount = (likeCount - 1).coerceAtLeast(0)
        }
    }
}
