/*
 * Shows a prompt asking the user to join a community section, then a bottom sheet that completes
 * the join. Every display and button tap of the prompt is logged as a usage event tagged with the
 * section id and the caller's navFrom. A join tap hands off to showJoinSheet. When the sheet's
 * profile view finishes, the section is marked as a member and change events are posted.
 */
package community

import androidx.fragment.app.DialogFragment
import app.util.AgentInfoHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserSession2
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

object GroupJoinPrompt {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val promptDialog = AlertDialogFragment()
        promptDialog.setMessage(activity.getString(R.string.community_group_join_prompt_message, section.title))
        promptDialog.setPositiveButton(R.string.community_group_join_button_text)
        promptDialog.setNegativeButton(R.string.maybe_later)
        promptDialog.setCallback(object : DialogCallback() {
            override fun onJoinClicked(dialog: DialogFragment) {
                // The dialog's own context is cast here, and the cast throws if that context is
                // not a FlipboardActivity.
                val flipboardActivity = promptDialog.context as FlipboardActivity
                // The sheet always gets navFrom "join_group_prompt", not the caller's value, so
                // its events name this prompt as their source.
                showJoinSheet(flipboardActivity, section, "join_group_prompt")
                UsageEvent.create(EventAction.click, EventCategory.general).set(CommonEventData.method, "tap_join").set(CommonEventData.type, "join_group_prompt").set(CommonEventData.section_id, section.remoteId).set(CommonEventData.nav_from, navFrom).submit()
            }

            override fun onMaybeLaterClicked(dialog: DialogFragment) {
                UsageEvent.create(EventAction.click, EventCategory.general).set(CommonEventData.method, "tap_maybe_later").set(CommonEventData.type, "join_group_prompt").set(CommonEventData.section_id, section.remoteId).set(CommonEventData.nav_from, navFrom).submit()
            }
        })
        promptDialog.show(activity, "join_group_prompt")

        // The display event is submitted right after show, whatever the user later taps.
        UsageEvent.create(EventAction.display, EventCategory.general)
                .set(CommonEventData.type, "join_group_prompt")
                .set(CommonEventData.section_id, section.remoteId)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        // The callback dismisses the sheet, then sets isMember before posting the events, so
        // listeners already see the section as joined.
        val firstTopicProfile = JoinGroupProfileView(activity, section, navFrom) {
            sheet.dismiss()
            section.meta.isMember = true
            Section.getSectionEvents().post(Section.SectionEvent.Saved(section))
            UserSession.sectionEvents.post(UserSession2(FlipboardManager.instance.currentUser))
        }
        sheet.setContentView(firstTopicProfile.view)
        // A peek height equal to the screen height makes the collapsed sheet show its full
        // content.
        sheet.behavior.peekHeight = AgentInfoHolder.screenHeight()
        sheet.show()
    }
}
