package app.search.ui

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate
internal object SectionEventFilter : Predicate<Any> {
    fun isDisplayableEvent(it: Section.FeedUpdate) =
        it is Section.FeedUpdate.Started ||
                it is Section.FeedUpdate.Items ||
                it is Section.FeedUpdate.Empty ||
                it is Section.FeedUpdate.Failed

    override fun test(it: Any) = isDisplayableEvent(it as Section.FeedUpdate)
}
