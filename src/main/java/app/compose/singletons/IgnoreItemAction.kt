package app.compose.singletons

import app.feed.Mention

internal object IgnoreItemAction : (Mention) -> Unit {
    // No-op callback: the item is ignored.
    override fun invoke(_mention: Mention) {
    }
}
