/*
 * Mutable record of a revision number and whether a new user id was found; both default to 0 and
 * false.
 */
package flipboard.service

internal data class UpdateResults(var revision: Int = 0, var foundNewUserId: Boolean = false) {
    override fun toString(): String =
            "UpdateResults(revision=$revision, foundNewUserId=$foundNewUserId)"
}
