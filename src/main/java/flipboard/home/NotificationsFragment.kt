/*
 * Shows the notifications page as a fragment. newInstance stores the target sub-tab. onCreateView
 * builds a NotificationsPage from the unwrapped host activity and paints it with the theme's
 * default background color. onViewCreated then tells the page it is shown with that target.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util2.AndroidUtils
import dialogs.BaseDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import notification.NotificationsPage
import app.util.AgentInfoHolder

class NotificationsFragment : BaseDialogFragment() {
    /**
     * Held only in a field that newInstance sets before the fragment is attached; null means no
     * particular sub-tab.
     */
    private var notificationsTarget: String? = null

    lateinit var presenter: NotificationsPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater's context may wrap the activity; if the host is not a FlipboardActivity,
        // the cast throws.
        val ctx = AgentInfoHolder.unwrapActivity(inflater.getContext()) as FlipboardActivity
        presenter = NotificationsPage(ctx)
        val view = presenter.view
        view.setBackgroundColor(AndroidUtils.resolveThemeColor(ctx, R.attr.backgroundDefault))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onPageEnter(notificationsTarget, null)
    }

    companion object {
        fun newInstance(targetSubTabId: String?): NotificationsFragment {
            val fragment = NotificationsFragment()
            fragment.notificationsTarget = targetSubTabId
            return fragment
        }
    }
}
