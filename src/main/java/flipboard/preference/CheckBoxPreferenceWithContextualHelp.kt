package flipboard.preference

import android.app.Activity
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import flipboard.core.R
import app.ads2.HelpshiftSupport

/**
 * A CheckBoxPreference with a contextual help button, which
 * opens a Helpshift FAQ when tapped.
 */
class CheckBoxPreferenceWithContextualHelp protected constructor() : CheckBoxPreference(null) {

    private var faqPublishId: String? = null

    @Suppress("UNUSED_PARAMETER")
    private fun openContextualHelp(helpView: View, preference: CheckBoxPreferenceWithContextualHelp, clicked: View) {
        val context = helpView.context
        val activity = context as? Activity?

        // Open Helpshift FAQ
        if (activity != null) {
            HelpshiftSupport.showConversation(activity, preference.faqPublishId)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val helpView = holder.findViewById(R.id.preference_contextual_help)
        helpView?.setOnClickListener {
            openContextualHelp(helpView, this, it)
        }
    }
}
