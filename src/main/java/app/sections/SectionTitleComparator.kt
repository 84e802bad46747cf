/*
 * Orders sections by title with compareValues, so a null title sorts before any non-null one.
 */
package app.sections

import flipboard.service.Section
import java.util.Comparator

class SectionTitleComparator(): Comparator<Section> {
    override fun compare(section1: Section, section2: Section): Int {
        return compareValues(section1.title, section2.title)
    }
}
