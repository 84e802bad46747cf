/*
 * Holds a FlapResult list of activity-item responses and converts it to ActivityItem values.
 */
package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import eb.ActivityItem
import kotlinx.serialization.Serializable

@Serializable
data class ActivityItemsResponse(
    val items: List<ActivityItemResponse> = emptyList(),
) : FlapResult() {

    /**
     * Items whose conversion gives null are skipped, so the output may be shorter.
     */
    fun toActivityItems(): List<ActivityItem> = items.mapNotNull { it.toActivityItem() }
}
