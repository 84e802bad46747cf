/*
 * Contract for a store of per-section names, enabled flags and view trackers, each keyed by
 * Section, with a switch that enables or disables all of them.
 */
package app.ads2

import flipboard.gui.section.SectionTracker
import flipboard.service.Section

interface SectionStateStore {

    fun isActive(): Boolean

    fun getKey(): String

    fun getSectionNames(): MutableMap<Section, String>

    fun getSectionEnabled(): MutableMap<Section, Boolean>

    fun getSectionViewStates(): MutableMap<Section, SectionTracker>

    fun setAllEnabled(enabled: Boolean)
}
