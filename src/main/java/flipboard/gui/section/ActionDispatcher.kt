package flipboard.gui.section

/** The name item views use for [SectionActionDispatcher]. */
typealias ActionDispatcher = SectionActionDispatcher

/** The name item views use for the [SectionNavigationArgs] of a tap. */
typealias ClickEvent = SectionNavigationArgs
