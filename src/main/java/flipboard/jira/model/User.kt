package flipboard.jira.model

import serialization.BinaryEncoder

/** A user of the bug tracker (a possible reporter). */
data class User(
    val accountId: String? = null,
    val displayName: String? = null,
    val avatarUrls: Map<String, String> = emptyMap(),
) {
    /** The user as JSON, the form in which the last chosen reporter is kept in the settings. */
    override fun toString(): String = BinaryEncoder.encode(this)
}
