package app.compose.singletons

import app.feed.Mention

internal object ItemTitleSelector : (Mention) -> Any {
    override fun invoke(it: Mention): Any {
        return it.userDisplayName
    }
}
