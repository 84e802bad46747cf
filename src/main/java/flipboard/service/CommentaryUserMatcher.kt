/*
 * Predicate matching Commentary entries whose userid equals the given user id.
 */
package flipboard.service

import flipboard.model.Commentary

internal class CommentaryUserMatcher(private val userId: String) : (Commentary) -> Boolean {

    override fun invoke(it: Commentary): Boolean {
        return it.userid == userId
    }
}
