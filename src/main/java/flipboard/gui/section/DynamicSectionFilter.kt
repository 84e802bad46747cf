package flipboard.gui.section

import flipboard.service.Section
import rxfunctions.Condition

object DynamicSectionFilter : Condition<Section.FeedUpdate> {
    override fun test(it: Section.FeedUpdate) = it is Section.FeedUpdate.Idle
}
