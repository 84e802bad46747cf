package widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dialog.PrivacyDialogFragment

/** Shows the consent library's view (its message or privacy manager) in a dialog, as on tablets. */
class ConsentViewDialog(private val consentView: View) : PrivacyDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        (consentView.parent as? ViewGroup)?.removeView(consentView)
        return consentView
    }
}
