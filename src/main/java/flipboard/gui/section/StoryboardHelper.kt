package flipboard.gui.section

import flipboard.model.FeedItem

/** Prepares a storyboard (a carousel group) from the feed: its stories know the storyboard they belong to. */
object StoryboardHelper {
    @JvmStatic
    fun apply(storyboard: FeedItem) {
        storyboard.items?.forEach { it.parentGroup = storyboard }
    }
}
