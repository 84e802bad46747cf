package flipboard.gui.section

/**
 * Time spent in a section.
 */
class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
