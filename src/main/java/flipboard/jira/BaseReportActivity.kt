package flipboard.jira

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Base of the internal report screens: the screen name comes from [pageName], and the screen is told
 * about the section and items it reports on.
 */
abstract class BaseReportActivity : FlipboardActivity() {
    /**
     * Whether the screen slides out like the other screens when it closes. A report screen turns it
     * off, so it closes without a transition.
     */
    var set_jira_animation = true

    abstract val pageName: String

    override fun getScreenName(): String = pageName

    /** The section the report is about (null when there is none) and the items that were on the page. */
    abstract fun onSectionLoaded(section: Section?, list: List<FeedItem>?)

    override fun finish() {
        super.finish()
        if (!set_jira_animation) {
            overridePendingTransition(0, 0)
        }
    }
}
