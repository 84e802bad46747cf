/*
 * RxJava function reporting whether a pinned-item section event carries the given dataId.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Function

internal class DataIdMatcher(private val dataId: String?) : Function<Section.SectionEvent, Boolean> {

    fun matchesDataId(it: Section.SectionEvent): Boolean {
        // Precondition: the event must be a PinnedItem, since any other subtype throws
        // ClassCastException.
        return (it as Section.SectionEvent.PinnedItem).pinnedItemId == dataId
    }

    override fun apply(event: Section.SectionEvent): Boolean {
        return matchesDataId(event)
    }
}
