/*
 * RxJava predicate that lets through only Idle feed updates and drops every other kind.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

object DynamicSectionFilter : Predicate<Section.FeedUpdate> {
    override fun test(update: Section.FeedUpdate) = update is Section.FeedUpdate.Idle
}
