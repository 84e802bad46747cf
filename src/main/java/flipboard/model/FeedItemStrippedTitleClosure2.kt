/*
 * Each call strips the captured item's title to plain text with AndroidUtils.toPlainText,
 * returning null when the title is null.
 */
package flipboard.model

import app.util2.AndroidUtils

internal class FeedItemStrippedTitleClosure2(private val item: FeedItem) : Function0<String?> {
    override fun invoke(): String? {
        val rawTitle = item.title
        return if (rawTitle == null) null else with(AndroidUtils) { rawTitle.toPlainText() }
    }
}
