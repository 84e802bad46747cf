/*
 * Forwards commentary changes on a feed item to the item action bar, which refreshes its counts on
 * the UI thread.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class CommentaryChangedListener(
    private val itemActionBar: ItemActionBar
) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnUiThread {
            itemActionBar.updateCounts(item)
        }
    }
}
