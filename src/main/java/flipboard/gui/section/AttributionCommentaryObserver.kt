/*
 * Reacts to a FeedItem's commentary change by handing an AttributionCommentaryRefresh to
 * FlipboardManager.postFunction instead of touching the tablet inside the callback.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class AttributionCommentaryObserver internal constructor(private val tablet: AttributionTablet) :
    FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        // The changed item is not used; the tablet recomputes its subtitle itself.
        FlipboardManager.getInstance().postFunction(AttributionCommentaryRefresh(tablet))
    }
}
