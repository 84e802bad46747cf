/*
 * Ties a CommentaryObserver's registration on a FeedItem to window attachment: it is added when
 * the view attaches and removed when it detaches.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem

class ObserverAttachListener internal constructor(
    private val item: FeedItem,
    private val observer: CommentaryObserver
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(observer)
    }
}
