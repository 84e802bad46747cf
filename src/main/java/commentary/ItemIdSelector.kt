/*
 * Maps a mention to its username, returned as an untyped key.
 */
package commentary

import app.feed.Mention

internal object ItemIdSelector : (Mention) -> Any {
    override fun invoke(mention: Mention): Any {
        return mention.username
    }
}
