/*
 * Response model whose only state is action; it marks a reset-user reply when action equals
 * "resetUser".
 */
package flipboard.service

class ResetUserResponse {
    private var action: String? = null

    /**
     * False when action is null or holds any other value.
     */
    val isResetUser: Boolean
        get() = "resetUser" == action

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is ResetUserResponse) return false

        val that = o as ResetUserResponse?
        if (if (action != null) action != that!!.action else that!!.action != null) return false

        return true
    }

    override fun hashCode(): Int {
        // A null action hashes to 0, which matches equals, where two null actions count as equal.
        return if (action != null) action.hashCode() else 0
    }

    override fun toString(): String {
        return "ResetUserResponse(action=$action)"
    }
}
