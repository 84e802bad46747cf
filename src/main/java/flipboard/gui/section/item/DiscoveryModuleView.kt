/*
 * Base for discovery module layouts. bind stores the feed item and section and then calls
 * bindTiles, which subclasses implement to fill their own views.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.Section

import flipboard.gui.CarouselPage

abstract class DiscoveryModuleView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), FeedItemView, CarouselPage {

  override fun getItem(): FeedItem = feedItem

  /**
   * Set only in bind, so calling getItem or item before the first bind throws.
   */
  protected lateinit var feedItem: FeedItem
  protected var section: Section? = null
  var sectionViewUsageTracker: SectionTracker? = null

  override fun setTopOffset(offset: Int): Boolean {
    return false
  }

  /**
   * Reports the requested state back unchanged and does nothing else.
   */
  override fun setActive(active: Boolean): Boolean {
    return active
  }

  override fun getView(): View = this

  override fun isFullWidth(): Boolean = false

  override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
    this.feedItem = item
    this.section = section
    // Runs after both fields are assigned, so subclasses can read item and section inside
    // bindTiles.
    bindTiles()
  }

  abstract fun bindTiles()
}
