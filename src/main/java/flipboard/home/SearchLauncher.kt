/*
 * Opens search: the search screen on phones, or the tablet table of contents with its search
 * dialog.
 */
package flipboard.home

import android.content.Context
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.FlipboardManager

class SearchLauncher private constructor(private val searchTerm: String?) {

    fun launch(context: Context, navFrom: String) {
        if (FlipboardManager.instance.isTablet) {
            context.startActivity(TabletTocActivity.createIntent(context, navFrom, TabletTocActivity.ToCAction.OPEN_EXPLORE))
        } else {
            SearchPhoneActivity.start(context, searchTerm)
        }
    }

    companion object {
        /** A launcher that opens search with [searchTerm] typed in (phones), or empty. */
        fun create(searchTerm: String?) = SearchLauncher(searchTerm)
    }
}
