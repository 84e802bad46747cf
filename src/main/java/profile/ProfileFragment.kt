/*
 * The profile page shown as a dialog over the tablet table of contents: it hosts a ProfilePageView,
 * tells it when it is shown and left, and sizes the dialog window like the other tablet dialogs.
 */
package profile

import ads.ProfilePageView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util2.AndroidUtils
import dialogs.BaseDialogFragment
import flipboard.core.R

class ProfileFragment : BaseDialogFragment() {
    private var page: ProfilePageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ProfilePageView(requireActivity())
        view.setBackgroundColor(AndroidUtils.resolveThemeColor(inflater.context, R.attr.backgroundDefault))
        page = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        page?.onPageEnter(null, "tablet_toc")
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.content_drawer_right_row_width_tablet), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        page?.onPageExit()
        page = null
        super.onDestroyView()
    }
}
