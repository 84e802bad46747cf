/*
 * Shows the search page as a dialog fragment of fixed width. newInstance stores the target
 * sub-tab, and onCreateView builds a SearchPage inside the container. onViewCreated shows the page
 * with that target, onResume sizes the dialog window, and onDismiss closes the page.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util2.AndroidUtils
import dialogs.BaseDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import search.SearchPresenter
import app.util.AgentInfoHolder

class SearchDialogFragment : BaseDialogFragment() {
    private var searchTarget: String? = null

    /**
     * Assigned in onCreateView; onViewCreated and onDismiss both expect it to be set by then.
     */
    lateinit var presenter: SearchPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = AgentInfoHolder.unwrapActivity(inflater.getContext()) as FlipboardActivity
        presenter = SearchPresenter(ctx, container)
        val view = presenter.view
        view.setBackgroundColor(AndroidUtils.resolveThemeColor(ctx, R.attr.backgroundDefault))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onPageEnter(searchTarget, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The page is closed every time the dialog is dismissed, after the base handling.
        presenter.onPageExit()
    }

    override fun onResume() {
        super.onResume()
        // Sized on every resume because the window only exists once the dialog is shown. Width
        // comes from a tablet dimension and height fills the parent. If there is no dialog or
        // window, nothing is sized.
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.content_drawer_right_row_width_tablet), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        fun newInstance(targetSubTabId: String?): SearchDialogFragment {
            val fragment = SearchDialogFragment()
            fragment.searchTarget = targetSubTabId
            return fragment
        }
    }
}
