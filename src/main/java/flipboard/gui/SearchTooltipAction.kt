/*
 * When invoked, marks the search-more-topics tooltip as seen in the user communication seen store.
 */
package flipboard.gui

import app.ads2.UserCommSeenStore

internal object SearchTooltipAction : Function0<Unit> {

    override fun invoke() {
        UserCommSeenStore.setSeen("search_more_topics_tooltip", true)
    }
}
