/*
 * Converts topic info into Branch LinkProperties control parameters for a generated link. Five
 * keys are always added, while the image and desktop URL are added only when they are non-null.
 */
package com.flipboard.branch

import app.feed.BranchTopicInfo
import io.branch.referral.util.LinkProperties

fun BranchTopicInfo.toAnalyticsProperties(): LinkProperties = buildAnalyticsProperties()

private fun BranchTopicInfo.buildAnalyticsProperties(): LinkProperties =
    LinkProperties().also {
        it.addControlParameter("remote_id", remoteId)
        it.addControlParameter("from_user", fromUser)
        it.addControlParameter("from_user_id", fromUserId)
        it.addControlParameter("from_user_name", fromUserName)
        it.addControlParameter("section_title", sectionTitle)
        fromUserImage?.let { image -> it.addControlParameter("from_user_image", image) }
        // The dollar sign is escaped, so the key is the literal text "$desktop_url", not a string
        // template.
        desktopUrl?.let { url -> it.addControlParameter("\$desktop_url", url) }
    }
