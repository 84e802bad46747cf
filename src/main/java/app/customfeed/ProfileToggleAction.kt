package app.customfeed

import androidx.compose.runtime.MutableState

// Flips the selection when enabled, then reports the current selection.
internal class ProfileToggleAction(
    private val enabled: Boolean,
    private val onToggle: (Boolean) -> Unit,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (enabled) {
            setProfileSelected(state, !profileSelected(state))
        }
        onToggle(profileSelected(state))
    }
}
