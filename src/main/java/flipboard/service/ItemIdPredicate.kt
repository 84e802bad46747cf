/*
 * Predicate that accepts a FeedItem only when its id equals id.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class ItemIdPredicate(private val id: String) : (FeedItem) -> Boolean {

    override fun invoke(it: FeedItem): Boolean {
        return it.id == id
    }
}
