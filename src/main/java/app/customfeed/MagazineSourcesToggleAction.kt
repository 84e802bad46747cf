/*
 * Toggle for the Magazines section that writes back the negation of
 * SourceFilterToggles.readMagazines through writeMagazines.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class MagazineSourcesToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val magazines = SourceFilterToggles.readMagazines(state)
        SourceFilterToggles.writeMagazines(state, !magazines)
    }
}
