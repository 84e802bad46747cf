package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

fun FeedItem.isFromSocialFollow(): Boolean =
    additionalUsage?.get("item_why") == "person_follow" ||
        additionalUsage?.get("item_why") == "person_follow_like"

fun FeedItem.isFromSocialFollowFlip(): Boolean =
    additionalUsage?.get("item_why") == "person_follow"

fun FeedItem.isFromSocialFollowLike(): Boolean =
    additionalUsage?.get("item_why") == "person_follow_like"

/**
 * A follow item whose franchise source is not one of the current user's sections.
 */
fun FeedItem.isPhantomFollow(): Boolean {
    val itemWhy = additionalUsage?.get("item_why") as? String ?: return false

    if (!itemWhy.contains("follow", ignoreCase = true)) {
        return false
    }

    val categoryId = additionalUsage?.get("franchise_source") as? String ?: return false
    return !FlipboardManager.instance.currentUser.sections.any { section ->
        Section.matchesRemoteId(section.remoteId, categoryId)
    }
}

/** The items a list can show (valid types with what each type needs). */
fun List<FeedItem>.filterDisplayable(): List<FeedItem> = filter { flipboard.service.FeedItemValidator.isValid(it) }
