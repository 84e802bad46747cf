/*
 * Wraps an already bound view group as a FeedItemView; it has no feed item, ignores bind, is never
 * full width and rejects top offsets.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.service.Section

class SelreDexItem(private val selreDex: ViewGroup) : FeedItemView {
    override fun getItem(): FeedItem? = null

    override fun setTopOffset(offset: Int): Boolean = false

    override fun getView(): View = selreDex

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
    }

    override fun isFullWidth(): Boolean = false
}
