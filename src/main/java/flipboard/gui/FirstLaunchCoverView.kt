/*
 * Inflates the first-launch brand layout into this `FrameLayout`. It then turns an HTML-marked
 * title string into plain text. The offsets of the first span in that text become the underline
 * range on the custom title view. When the text has no spans, no bounds are set.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.text.HtmlCompat
import flipboard.core.R

class FirstLaunchCoverView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * This is resolved on first read, after `init` has inflated the layout, even though the
     * declaration comes before `init`.
     */
    val continueButton: IconButton by findViewView(R.id.first_launch_get_started_button)

    init {
        View.inflate(context, R.layout.first_launch_cover_brand, this)
        val titleTextView: FLPartialUnderlineTextView = findViewById(R.id.first_launch_cover_title)
        val title = context.getString(R.string.first_launch_cover_title_discover_and_share)
        val text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
        titleTextView.text = text.toString()
        val textSpans = text.getSpans(0, title.length, Any::class.java)
        if (textSpans.isNotEmpty()) {
            val start = text.getSpanStart(textSpans[0])
            val end = text.getSpanEnd(textSpans[0])
            // A span offset of -1 means the span is not attached. The offsets index the plain text
            // set above.
            if (start != -1 && end != -1) {
                titleTextView.underlineLowerBound = start
                titleTextView.underlineUpperBound = end
            }
        }
    }
}
