/*
 * Wraps four Compose mutable states for one action (count, active, visible, enabled) behind plain
 * properties, so reads during composition track changes and writes trigger recomposition.
 */
package flipboard.gui.section

import androidx.compose.runtime.mutableStateOf

class ActionState {
    /**
     * A new instance starts at count 0, inactive, visible and enabled until a setter runs.
     */
    private val countState = mutableStateOf(0)
    private val activeState = mutableStateOf(false)
    private val visibleState = mutableStateOf(true)
    private val enabledState = mutableStateOf(true)

    var count: Int
        get() = countState.value
        set(value) { countState.value = value }

    var active: Boolean
        get() = activeState.value
        set(value) { activeState.value = value }

    var visible: Boolean
        get() = visibleState.value
        set(value) { visibleState.value = value }

    var enabled: Boolean
        get() = enabledState.value
        set(value) { enabledState.value = value }
}
