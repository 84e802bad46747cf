/*
 * Passes only title updates and board, section fetch and section update requests, the four event
 * types FeedEventConsumer acts on, and rejects every other event.
 */
package app.sections

import flipboard.service.BoardRequest
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserScoped
import flipboard.service.UserTitlesUpdate
import io.reactivex.rxjava3.functions.Predicate
object FeedUpdateFilter: Predicate<UserScoped>{
    override fun test(t: UserScoped): Boolean {
        return (t is UserTitlesUpdate) ||
                (t is BoardRequest) ||
                (t is SectionFetchRequest) ||
                (t is SectionUpdateRequest)

    }

}
