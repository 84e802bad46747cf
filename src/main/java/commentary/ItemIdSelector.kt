package commentary

import app.feed.Mention

internal object ItemIdSelector : (Mention) -> Any {
    override fun invoke(mention: Mention): Any {
        val user: Mention = mention
        return user.username
    }
}
