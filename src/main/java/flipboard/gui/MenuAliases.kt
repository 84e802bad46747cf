package flipboard.gui

/** Names some callers give the anchored overflow menu. */
typealias OverflowMenu = OverflowMenuWrapper

typealias OptionsMenu = OverflowMenuWrapper
