/*
 * Logs that a section's settings menu was shown: a magazine tap_edit event with its nav source.
 */
package ads

import flipboard.service.Section

object SectionEventLogger {
    fun logSettingsShown(section: Section, navFrom: String) {
        submitEditEvent(section, navFrom)
    }
}
