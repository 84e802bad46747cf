/*
 * A shared no-argument lambda of type () -> Unit that does nothing.
 */
package flipboard.gui.section.item

val NoOpSecondAction = { }
