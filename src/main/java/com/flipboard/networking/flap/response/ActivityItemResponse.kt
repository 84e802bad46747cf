/*
 * Turns a serialized activity-item response into an ActivityItem, copying its counters and sorting
 * its commentary into three lists.
 */
package com.flipboard.networking.flap.response

import eb.ActionDispatcher
import eb.ActivityItem
import eb.ActivityType
import eb.ViewFinders
import kotlinx.serialization.Serializable
import vn.LogTag

@Serializable
data class ActivityItemResponse(
    val id: String? = null,
    val subscribersCount: Int = 0,
    val authorFollowerCount: Int = 0,
    val authorFediverseFollowerCount: Int? = null,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val shareCount: Int = 0,
    val commentary: List<ActivityInfoResponse> = emptyList(),
) {
    // Returns null when the item has no id.
    fun toActivityItem(): ActivityItem? {
        // Entries whose toActivity() gives null are dropped; this runs even when the id check
        // below discards the item.
        val commentaryActivity = commentary.mapNotNull { it.toActivity() }
        // Builds only when LogTag.IO.wtfOrNull hands back a non-null id; the three lists filter
        // the same commentary independently, so one entry can appear in several.
        return LogTag.validate(id) { "id is null" }?.let { id ->
            ActivityItem(
                id,
                subscribersCount,
                authorFollowerCount,
                authorFediverseFollowerCount,
                likeCount,
                commentCount,
                shareCount,
                commentaryActivity.filterIsInstance<ActionDispatcher>(),
                commentaryActivity.filterIsInstance<ViewFinders>(),
                commentaryActivity.filter { it.type == ActivityType.share }.toList(),
            )
        }
    }
}
