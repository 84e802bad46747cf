/*
 * RxJava predicate that passes only PinnedItem section events, which is the type DataIdMatcher
 * casts to.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Predicate

internal object DetailTypeFilter : Predicate<Section.SectionEvent> {

    fun isDetailType(it: Section.SectionEvent): Boolean {
        return it is Section.SectionEvent.PinnedItem
    }

    override fun test(event: Section.SectionEvent): Boolean {
        return isDetailType(event)
    }
}
