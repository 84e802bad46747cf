/*
 * Carries an optional service name and item view; the item variant takes its service from the
 * item's service unless one is passed.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ItemViewParams private constructor(val service: String?, val itemView: View?) {
    class ItemViewItemParams internal constructor(val item: FeedItem, service: String? = item.service, itemView: View?) : ItemViewParams(service, itemView)
}
