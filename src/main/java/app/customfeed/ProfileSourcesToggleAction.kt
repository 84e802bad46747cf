/*
 * Toggle for the add-source Profiles section that writes back the negation of
 * SourceFilterToggles.readProfiles through writeProfiles.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class ProfileSourcesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val profiles = SourceFilterToggles.readProfiles(state)
        SourceFilterToggles.writeProfiles(state, !profiles)
    }
}
