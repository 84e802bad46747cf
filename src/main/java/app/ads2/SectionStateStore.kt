package app.ads2

import flipboard.gui.section.SectionTracker
import flipboard.service.Section

interface SectionStateStore {

    val isActive: Boolean

    val key: String?

    val sectionNames: Map<Section, String>

    val sectionEnabled: Map<Section, Boolean>

    fun getSectionViewStates(): Map<Section, SectionTracker>

    fun setAllEnabled(enabled: Boolean)
}
