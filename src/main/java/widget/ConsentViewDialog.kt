package widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dialog.PrivacyDialogFragment

/**
 * Shows the consent library's view (its message or privacy manager) in a dialog, as on tablets. When the
 * system re-creates the dialog (rotation, process restore) it has no view, so it closes itself.
 */
class ConsentViewDialog(private val consentView: View? = null) : PrivacyDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        if (consentView == null) {
            dismissAllowingStateLoss()
            return null
        }
        (consentView.parent as? ViewGroup)?.removeView(consentView)
        return consentView
    }
}
