/*
 * Picks which tile view FeedItemTileAdapter builds for every carousel item.
 */
package flipboard.gui.section.item

enum class AdapterTileType {
  STANDARD_SQUARE,
  TALL
}
