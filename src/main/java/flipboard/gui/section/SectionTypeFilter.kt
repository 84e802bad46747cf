/*
 * RxJava predicate that lets through only Refresh section events and drops every other kind.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

object SectionTypeFilter : Predicate<Section.SectionEvent> {
    override fun test(event: Section.SectionEvent) = event is Section.SectionEvent.Refresh
}
