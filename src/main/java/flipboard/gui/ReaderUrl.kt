/*
 * Wraps a single URL string in its own type, with no further behavior.
 */
package flipboard.gui

class ReaderUrl(val url: String)
