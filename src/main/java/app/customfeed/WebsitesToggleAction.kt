/*
 * Toggle for the Websites section that writes back the negation of FilterToggles.readWebsites
 * through writeWebsites.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class WebsitesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val websites = FilterToggles.readWebsites(state)
        FilterToggles.writeWebsites(state, !websites)
    }
}
