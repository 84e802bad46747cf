/*
 * Declares a count contract. Each implementer decides what it counts.
 */
package flipboard.gui

// Supplies the number of items it holds
interface PositionViewHolder {
	fun getCount(): Int
}
