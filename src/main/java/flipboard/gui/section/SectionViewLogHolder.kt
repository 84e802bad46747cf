package flipboard.gui.section

import flipboard.util.FlipLog

// Logger for the section view fragment
val sectionViewLogger = FlipLog.getOrCreate("section_view_fragment")
