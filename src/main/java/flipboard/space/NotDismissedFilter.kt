package flipboard.space

import flipboard.service.Section
import ro.h_2

internal object NotDismissedFilter : h_2<Section.SectionItemEvent> {
    override fun test(it: Section.SectionItemEvent): Boolean {
        return !it.isDismissed()
    }
}
