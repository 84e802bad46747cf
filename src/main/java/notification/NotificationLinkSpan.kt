/*
 * Makes a clickable text span that launches a section from the notification list when tapped. It
 * draws without an underline, in the theme's primary text color.
 */
package notification

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import app.util2.AndroidUtils

class NotificationLinkSpan(private val launcher: SectionLauncher, private val context: Context) :
    ClickableSpan() {
    override fun onClick(widget: View) {
        launcher.launch(context, "notification_list")
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        // The color is resolved from the context's theme attribute each time the span is drawn.
        ds.color = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
    }
}
