/*
 * Stream filter that lets through only section item events not marked dismissed.
 */
package flipboard.space

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate
internal object NotDismissedFilter : Predicate<Section.SectionItemEvent> {
    override fun test(it: Section.SectionItemEvent): Boolean {
        return !it.isDismissed()
    }
}
