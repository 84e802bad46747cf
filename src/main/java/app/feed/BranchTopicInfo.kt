package app.feed

import com.flipboard.data.models.BranchProperties

/**
 * A topic that a user shares or was invited to through a Branch link: the topic's section, the
 * user who shares it and the page the link falls back to on desktop.
 */
data class BranchTopicInfo(
    val remoteId: String,
    val sectionTitle: String?,
    /** Section id of the user who shares the topic ("flipboard/user%2F..."). */
    val fromUser: String?,
    val fromUserId: String?,
    val fromUserName: String?,
    val fromUserImage: String? = null,
    val desktopUrl: String? = null,
) {
    val topicId: String get() = remoteId
    val topicRemoteId: String get() = remoteId
    val topicSectionId: String get() = remoteId
    val topicTitle: String? get() = sectionTitle
    val topicName: String? get() = sectionTitle
    val userSectionId: String? get() = fromUser
    val userName: String get() = fromUserName ?: ""
    val inviterName: String get() = fromUserName ?: ""
    val displayName: String get() = fromUserName ?: ""
    val imageUrl: String? get() = fromUserImage

    /** The user section to offer for following after the topics, when the link came from a user. */
    val followTarget: String? get() = fromUser

    companion object {
        /** The topic of a link's properties, or null when the properties name no topic. */
        fun from(properties: BranchProperties): BranchTopicInfo? {
            val remoteId = properties.remoteId ?: return null
            return BranchTopicInfo(
                remoteId,
                properties.sectionTitle,
                properties.userFromSectionId,
                properties.userFromId,
                properties.userName,
                properties.userImageUrl,
            )
        }
    }
}
