package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

/**
 * Keeps only section updates of type [Section.FeedUpdate.Items].
 */
internal object SectionUpdateFilter : Predicate<Section.FeedUpdate> {
  override fun test(event: Section.FeedUpdate) = event is Section.FeedUpdate.Items
}
