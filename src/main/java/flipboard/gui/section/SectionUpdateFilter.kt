package flipboard.gui.section

import flipboard.service.Section
import ro.h_2

/**
 * Keeps only section updates of type [Section.FeedUpdate.ItemUpdate].
 */
internal object SectionUpdateFilter : h_2<Section.FeedUpdate> {
  override fun test(event: Section.FeedUpdate) = event is Section.FeedUpdate.ItemUpdate
}
