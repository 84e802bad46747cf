/*
 * Gives each add-sources section its own read and write pair over a Compose MutableState<Boolean>.
 * All four pairs behave the same way: which section a flag belongs to depends only on which state
 * object the caller passes. A write recomposes whatever reads that state.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

/** Reads and writes the expanded flags of the add-sources sections (topics, RSS feeds, magazines, profiles). */
internal object SourceFilterToggles {
    fun readTopics(state: MutableState<Boolean>): Boolean = state.value

    fun writeTopics(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }

    fun readRss(state: MutableState<Boolean>): Boolean = state.value

    fun writeRss(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }

    fun readMagazines(state: MutableState<Boolean>): Boolean = state.value

    fun writeMagazines(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }

    fun readProfiles(state: MutableState<Boolean>): Boolean = state.value

    fun writeProfiles(state: MutableState<Boolean>, expanded: Boolean) {
        state.value = expanded
    }
}
