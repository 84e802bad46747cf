package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import flipboard.core.R
import app.ads2.HelpshiftSupport

/**
 * A Preference with a contextual help button, which
 * opens a Helpshift FAQ when tapped.
 *
 * @param helpshiftFaqPublishId refers to the Helpshift FAQ that is opened.
 */
class PreferenceWithContextualHelp(context: Context, private val helpshiftFaqPublishId: String) : Preference(context) {

    init {
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openContextualHelp(helpView: View, preference: PreferenceWithContextualHelp, clicked: View) {
        val context = helpView.context
        val activity = context as? Activity?

        // Open Helpshift FAQ
        if (activity != null) {
            HelpshiftSupport.showConversation(activity, preference.helpshiftFaqPublishId)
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
