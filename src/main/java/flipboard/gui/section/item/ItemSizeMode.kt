/*
 * Two size modes, HEIGHT and WIDTH, carrying no other data.
 */
package flipboard.gui.section.item

enum class ItemSizeMode {
    HEIGHT,
    WIDTH
}
