package flipboard.gui

/** The name some callers give the common interface of the app's text views. */
typealias FLTextIntf = TextDisplay
