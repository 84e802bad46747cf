/*
 * Adds a help widget to a checkbox preference and binds its click to a Helpshift FAQ. The FAQ id
 * is fixed when the preference is constructed, and the click handler runs only when both that id
 * and an Activity context are present.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import flipboard.core.R
import app.ads2.HelpshiftSupport

/**
 * A CheckBoxPreference with a contextual help button, which
 * opens a Helpshift FAQ when tapped.
 */
class CheckBoxPreferenceWithContextualHelp(context: Context, faqPublishId: String? = null) : CheckBoxPreference(context) {

    /**
     * May be null, in which case tapping the help button does nothing.
     */
    private var faqPublishId: String? = faqPublishId

    init {
        // This layout must contain preference_contextual_help, or no click listener gets attached.
        widgetLayoutResource = R.layout.preference_widget_contextual_help
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openContextualHelp(helpView: View, preference: CheckBoxPreferenceWithContextualHelp, clicked: View) {
        val context = helpView.context
        // The safe cast gives null when the view's context is not an Activity, and then the tap is
        // ignored.
        val activity = context as? Activity?

        // Open Helpshift FAQ
        val faqPublishId = preference.faqPublishId
        if (activity != null && faqPublishId != null) {
            HelpshiftSupport.showConversation(activity, faqPublishId)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The listener is attached again on every bind, so a recycled view always opens this
        // preference's FAQ.
        val helpView = holder.findViewById(R.id.preference_contextual_help)
        helpView?.setOnClickListener {
            openContextualHelp(helpView, this, it)
        }
    }
}
