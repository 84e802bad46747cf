package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.BaseTrackedFragment
import flipboard.activities.FlipboardActivity
import search.SearchPresenter

/**
 * The content guide on its own screen (GenericFragmentActivity type DISCOVER_GENERIC_FRAGMENT): the
 * explore page, entered while the fragment is shown and left when it is hidden.
 */
class DiscoverGenericFragment : BaseTrackedFragment() {
    private var presenter: SearchPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val searchPresenter = SearchPresenter(requireActivity() as FlipboardActivity, container)
        presenter = searchPresenter
        return searchPresenter.view
    }

    override fun notifyResumed(fromResume: Boolean) {
        super.notifyResumed(fromResume)
        presenter?.onPageEnter(null, arguments?.getString("flipboard_nav_from") ?: "discover_generic")
    }

    override fun notifyPaused(fromPause: Boolean) {
        super.notifyPaused(fromPause)
        presenter?.onPageExit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter = null
    }
}
