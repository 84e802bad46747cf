/*
 * Stores carousel section state for SectionStateStore: insertion-ordered maps of trackers, names
 * and enabled flags per Section, a fixed key, and an active flag that mirrors whatever
 * setAllEnabled last received.
 */
package history.search

import flipboard.activities.PickerViewModelBase
import flipboard.gui.section.SectionTracker
import flipboard.service.Section
import app.ads2.SectionStateStore

class SectionCarouselActivity : PickerViewModelBase(), SectionStateStore {

    override fun isActive(): Boolean {
        return allEnabled
    }

    private var allEnabled = false
    private val sectionViewStates: MutableMap<Section, SectionTracker> = LinkedHashMap()
    private var key: String = "home_carousel"
    private var sectionEnabled: MutableMap<Section, Boolean> = LinkedHashMap()
    private var sectionNames: MutableMap<Section, String> = LinkedHashMap()

    override fun getSectionNames(): MutableMap<Section, String> {
        return sectionNames
    }

    override fun getSectionEnabled(): MutableMap<Section, Boolean> {
        return sectionEnabled
    }

    override fun setAllEnabled(enabled: Boolean) {
        allEnabled = enabled
    }

    /**
     * The live map is returned, so callers that add or remove trackers change this object's state
     * directly.
     */
    override fun getSectionViewStates(): MutableMap<Section, SectionTracker> {
        return sectionViewStates
    }

    override fun getKey(): String {
        return key
    }
}
