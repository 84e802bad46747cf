package flipboard.service

internal data class UpdateResults(var discoveredNewRevision: Int = 0, var foundNewUserId: Boolean = false) {
    override fun toString(): String =
            "UpdateResults(discoveredNewRevision=$discoveredNewRevision, foundNewUserId=$foundNewUserId)"
}
