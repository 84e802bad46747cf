/*
 * Sealed base for list items, each subclass fixing an integer viewType at construction.
 */
package flipboard.gui.section

sealed class ViewTypedItem(val viewType: Int)
