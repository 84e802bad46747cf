/*
 * Converts section links and commentaries into mentions, returning null when a username or user id
 * is missing.
 */
package app.feed

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

fun ValidSectionLink.toMention(): Mention? {
  return Mention(
    username = username ?: return null,
    userId = userId ?: return null,
    userDisplayName = "",
  )
}

fun Commentary.toMention(): Mention? {
  // Only commentary from the "flipboard" service maps; other services give null.
  return if (service == "flipboard") {
    Mention(
      username = authorUsername ?: return null,
      userId = userId ?: return null,
      userDisplayName = authorDisplayName ?: "",
    )
  } else null
}
