package com.flipboard.branch

import app.feed.BranchTopicInfo
import jo.e_2

fun BranchTopicInfo.toAnalyticsProperties(): e_2 = buildAnalyticsProperties()

private fun BranchTopicInfo.buildAnalyticsProperties(): e_2 =
    e_2().also {
        it.a("remote_id", remoteId)
        it.a("from_user", fromUser)
        it.a("from_user_id", fromUserId)
        it.a("from_user_name", fromUserName)
        it.a("section_title", sectionTitle)
        fromUserImage?.let { image -> it.a("from_user_image", image) }
        desktopUrl?.let { url -> it.a("\$desktop_url", url) }
    }
