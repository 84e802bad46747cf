package flipboard.activities

/**
 * Represents navigation targets in the app.
 */
internal enum class NavTarget {
	TOP, ALL_SECTIONS, SECTION, ITEM, ITEM_COMMENTARY
}
