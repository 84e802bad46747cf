/*
 * Passes only the Started, Items, Empty and Failed feed updates, the kinds SectionEventConsumer
 * acts on. Any other update is dropped, and a value that is not a FeedUpdate throws on the cast.
 */
package app.search.ui

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate
internal object SectionEventFilter : Predicate<Any> {
    fun isDisplayableEvent(event: Section.FeedUpdate) =
        event is Section.FeedUpdate.Started ||
                event is Section.FeedUpdate.Items ||
                event is Section.FeedUpdate.Empty ||
                event is Section.FeedUpdate.Failed

    override fun test(event: Any) = isDisplayableEvent(event as Section.FeedUpdate)
}
