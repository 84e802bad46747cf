/*
 * Two layout styles for item collections: carousel or grid.
 */
package flipboard.gui.section.item

enum class ItemLayoutStyle {
	CAROUSEL,
	GRID
}
