/*
 * A content-drawer page: a toolbar over a list of content-drawer rows (a service's lists and
 * feeds, an account's folders), with a message in place of the list when there is nothing to
 * show. The page key of the list shown is kept for the next page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.StringRes
import app.util.AgentInfoHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R

class ContentDrawerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** The rows of the list; callers add to it. */
    lateinit var adapter: ContentDrawerAdapter

    /** The page key of the list shown, or null. */
    var pageKey: String? = null

    private lateinit var listView: ListView
    private lateinit var emptyView: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        listView = findViewById(R.id.menu_list_common)
        emptyView = findViewById(R.id.content_drawer_empty)
        val activity = AgentInfoHolder.unwrapContext(context) as FlipboardActivity
        adapter = ContentDrawerAdapter(activity, ArrayList(), null, false)
        listView.adapter = adapter
    }

    /** Shows the message [messageRes] instead of the list; [showList] keeps the list visible under it. */
    fun showEmptyResource(@StringRes messageRes: Int, showList: Boolean) {
        emptyView.setText(messageRes)
        emptyView.visibility = View.VISIBLE
        listView.visibility = if (showList) View.VISIBLE else View.GONE
    }
}
