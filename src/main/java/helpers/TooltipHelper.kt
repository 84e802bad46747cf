/*
 * Shows the user-comm tooltips of the home carousel (anchored to a view) and remembers which one is
 * up, so that leaving the page it points at marks that tooltip as seen.
 */
package helpers

import android.app.Activity
import android.view.View
import app.ads2.UserCommSeenStore
import app.ads2.UserCommsManager

object TooltipHelper {
    private var shownTooltipId: String? = null
    private var shownAnchor: View? = null

    /** Shows the tooltip [userCommId] at [anchor]; [onShown] runs once it is on screen. */
    fun show(activity: Activity, userCommId: String, anchor: View, onShown: () -> Unit) {
        UserCommsManager.showUserCommById(activity, userCommId, anchor, onShown = {
            shownTooltipId = userCommId
            shownAnchor = anchor
            onShown()
        })
    }

    /** The carousel moved to the page whose title is [currentTitle]. */
    fun onPageChanged(activity: Activity, currentTitle: View) {
        val id = shownTooltipId ?: return
        if (shownAnchor !== currentTitle) {
            UserCommSeenStore.setSeen(id, true)
            shownTooltipId = null
            shownAnchor = null
        }
    }
}
