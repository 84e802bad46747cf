/*
 * Shows a no-content panel in place of a section's pages. It hands the base view a placeholder
 * loading Group and inflates a NoContentView bound to the section on a themed background. The
 * score drawing, time-spent and refresh hooks do nothing, and clearLoading turns the panel's
 * loading indicator off on the UI thread.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util2.AndroidUtils

/**
 * The placeholder group uses the default template, a synthetic item and the LOADING page type, and
 * it carries hideHeader through to the base view.
 */
@SuppressLint("ViewConstructor")
class SectionNoContentView(context: Context, section: Section, parentSection: Section?, navFrom: String, hideHeader: Boolean = false) : BaseSectionView(context, Group(null, SectionPageTemplates.DEFAULT_TEMPLATE, FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING).also { it.hideHeader = hideHeader }, section, parentSection, null, navFrom) {

    private val noContentView: NoContentView

    fun isHeaderEnabled(): Boolean {
        return false
    }

    /**
     * Sets the loading indicator to false.
     */
    fun clearLoading() {
        FlipboardManager.getInstance().runOnUiThread { noContentView.setLoading(false) }
    }

    fun onTimeSpent(timeSpent: Long) {
        // do nothing
    }

    protected override fun drawScores(canvas: Canvas, textPaint: Paint) {
        // do nothing
    }

    fun onRefresh() {
        // do nothing
    }

    init {
        setBackgroundColor(AndroidUtils.getThemeColor(context, R.attr.backgroundDefault))
        // The view is inflated with no parent, given its section, and only then attached with
        // addView.
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section
        addView(noContentView)
    }
}
