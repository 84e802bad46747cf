/*
 * Hosts a ProfilePageView that is created in onCreateView and dropped in onDestroyView. Each
 * resume-state change, true or false, reports a page enter.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import ads.ProfilePageView

class ContentGuideFragment : BaseTrackedFragment() {
    private var contentView: ProfilePageView? = null
    override fun notifyResumed(resumed: Boolean) {
        super.notifyResumed(resumed)
        // The source is the "flipboard_nav_from" argument, or "simple_content_guide" when it is
        // missing.
        contentView?.onPageEnter(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView {
        val view = ProfilePageView(inflater.context)
        contentView = view
        return view
    }
}
