/*
 * Groups one ActionState per action with a shared mode kept in Compose state, so changing mode
 * recomposes its readers.
 */
package flipboard.gui.section

import androidx.compose.runtime.mutableStateOf

/**
 * Each default builds its own ActionState, so two instances share state only if callers pass the
 * same object.
 */
class ActionStates(
    val like: ActionState = ActionState(),
    val comment: ActionState = ActionState(),
    val flip: ActionState = ActionState(),
    val share: ActionState = ActionState(),
    val externalRepost: ActionState = ActionState(),
    val mastodonBoost: ActionState = ActionState()
) {
    /**
     * Starts as ServiceType.FLIPBOARD until a caller sets mode.
     */
    private val modeState = mutableStateOf(ServiceType.FLIPBOARD)

    var mode: ServiceType
        get() = modeState.value
        set(value) { modeState.value = value }
}
