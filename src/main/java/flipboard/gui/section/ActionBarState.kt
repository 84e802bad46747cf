/*
 * Holds what an action bar needs: the view it anchors to and whether like, flip and share are
 * shown. The only variant adds the feed item and defaults all three flags to false.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ActionBarState private constructor(val anchorView: View, val showLike: Boolean, val showFlip: Boolean, val showShare: Boolean) {
    class ItemActionBarState internal constructor(val item: FeedItem, anchorView: View, showLike: Boolean = false, showFlip: Boolean = false, showShare: Boolean = false) : ActionBarState(anchorView, showLike, showFlip, showShare)
}
