/*
 * Names each kind of notification, with each constant carrying the string given in its JsonName
 * annotation. isFromMeldeTor groups the seven TYPE_ACTIVITY_PUB constants, whose JSON names all
 * start with meldetor, and returns false for every other type.
 */
package notification

import json.JsonName

enum class NotificationType {
    @JsonName("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,

    @JsonName("meldetorAnnounce")
    TYPE_ACTIVITY_PUB_ANNOUNCE,

    @JsonName("meldetorLike")
    TYPE_ACTIVITY_PUB_LIKE,

    @JsonName("meldetorMagFollow")
    TYPE_ACTIVITY_PUB_FOLLOW_MAGAZINE,

    @JsonName("meldetorUserFollow")
    TYPE_ACTIVITY_PUB_FOLLOW_USER,

    @JsonName("meldetorMention")
    TYPE_ACTIVITY_PUB_MENTION,

    @JsonName("meldetorDirectReply")
    TYPE_ACTIVITY_PUB_REPLY_DIRECT,

    @JsonName("meldetorThreadReply")
    TYPE_ACTIVITY_PUB_REPLY_THREAD,

    @JsonName("addedPost")
    TYPE_ADD,

    @JsonName("comment")
    TYPE_COMMENT,

    @JsonName("commentMention")
    TYPE_COMMENT_MENTION,

    @JsonName("follow")
    TYPE_FOLLOW,

    @JsonName("followYou")
    TYPE_FOLLOW_YOU,

    @JsonName("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,

    @JsonName("like")
    TYPE_LIKE,

    @JsonName("milestone")
    MILESTONE,

    @JsonName("stats")
    STATS,

    @JsonName("retweet")
    TYPE_RETWEET;

    /**
     * Membership is listed by hand, so a new ActivityPub type counts only once it is added to this
     * branch.
     */
    fun isFromMeldeTor() = when (this) {
        TYPE_ACTIVITY_PUB_ANNOUNCE,
        TYPE_ACTIVITY_PUB_LIKE,
        TYPE_ACTIVITY_PUB_FOLLOW_MAGAZINE,
        TYPE_ACTIVITY_PUB_FOLLOW_USER,
        TYPE_ACTIVITY_PUB_MENTION,
        TYPE_ACTIVITY_PUB_REPLY_DIRECT,
        TYPE_ACTIVITY_PUB_REPLY_THREAD -> true
        else -> false
    }
}
