package commentary

import app.feed.Mention

internal object ItemIdSelector : (Mention) -> Any {
    override fun invoke(it: Mention): Any {
        val user: Mention = it
        return user.username
    }
}
