package flipboard.gui.section

import flipboard.service.Section
import rxfunctions.Condition

object SectionTypeFilter : Condition<Section.SectionEvent> {
    override fun test(it: Section.SectionEvent) = it is Section.SectionEvent.Refresh
}
