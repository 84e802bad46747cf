/*
 * Each call converts the captured item's text with AndroidUtils.toPlainText, returning null when
 * the text is null.
 */
package flipboard.model

import app.util2.AndroidUtils

internal class FeedItemPlainTextClosure2(private val item: FeedItem) : Function0<String?> {
    override fun invoke(): String? {
        val rawText = item.text
        return if (rawText == null) null else with(AndroidUtils) { rawText.toPlainText() }
    }
}
