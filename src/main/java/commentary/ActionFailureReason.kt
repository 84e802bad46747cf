/*
 * Reasons an action can fail: unverified user, toxic-comment warning, or other.
 */
package commentary

enum class ActionFailureReason {
    UNVERIFIED_USER,
    TOXIC_COMMENT_WARNING,
    OTHER
}
