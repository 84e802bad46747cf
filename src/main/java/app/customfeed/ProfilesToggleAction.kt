/*
 * Toggle for the filter Profiles section that writes back the negation of
 * FilterToggles.readProfiles through writeProfiles.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class ProfilesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val profiles = FilterToggles.readProfiles(state)
        FilterToggles.writeProfiles(state, !profiles)
    }
}
