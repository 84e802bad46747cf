package html

import app.util2.AndroidUtils

/** Turns HTML text (item titles, excerpts) into plain text: `with(HtmlText) { text.stripHtml() }`. */
object HtmlText {
    fun String.stripHtml(): String = with(AndroidUtils) { toPlainText() }
}
