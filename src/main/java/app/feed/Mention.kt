/*
 * Mentioned user's identifiers plus optional display details.
 */
package app.feed

data class Mention(
  val username: String,
  val userId: String,
  val userDisplayName: String,
  val userAvatarUrl: String? = null,
  val remoteId: String? = null,
  val description: String? = null,
) {
  val atUsername = "@$username"
}
