/*
 * Gives each add-filters section its own read and write pair over a Compose MutableState<Boolean>.
 * Each pair only reads or sets the state's value, so a write recomposes whatever reads that same
 * state object.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

/** Reads and writes the expanded flags of the add-filters sections (topics, websites, profiles). */
internal object FilterToggles {
    fun readTopics(state: MutableState<Boolean>): Boolean = state.value

    fun writeTopics(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }

    fun readWebsites(state: MutableState<Boolean>): Boolean = state.value

    fun writeWebsites(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }

    fun readProfiles(state: MutableState<Boolean>): Boolean = state.value

    fun writeProfiles(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }
}
