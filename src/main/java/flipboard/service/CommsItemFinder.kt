/*
 * Returns the valid comms item whose id matches the constructor id. If none matches, first throws
 * NoSuchElementException, which fails the stream.
 */
package flipboard.service

import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import io.reactivex.rxjava3.functions.Function
internal class CommsItemFinder(private val id: String) : Function<UserCommsResponse, UserCommsItem> {
    override fun apply(t: UserCommsResponse): UserCommsItem = t.results.filter(UserCommsItem::isValid).first { it.id == id }
}
