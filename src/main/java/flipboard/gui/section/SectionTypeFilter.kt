package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

object SectionTypeFilter : Predicate<Section.SectionEvent> {
    override fun test(it: Section.SectionEvent) = it is Section.SectionEvent.Refresh
}
