/*
 * Singleton that maps a Mention to its userDisplayName, typed as Any.
 */
package app.compose.singletons

import app.feed.Mention

internal object ItemTitleSelector : (Mention) -> Any {
    override fun invoke(mention: Mention): Any {
        return mention.userDisplayName
    }
}
