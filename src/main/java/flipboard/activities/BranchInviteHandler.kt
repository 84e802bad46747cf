/*
 * Offers a dialog to follow the topic and the user named in the branch referral parameters, and
 * logs usage for it. showDialog reads the parameters and drops whichever of the two sections the
 * current user already follows. It builds a checked label map, shows the dialog and submits an
 * enter event. Choices are held in local variables that the button and dismiss lambdas share.
 * logResult runs on dismissal, performs the chosen follows and submits an exit event. The
 * SectionStateStore side only exposes the inviteShown flag, the source name and three backing
 * maps.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.ads2.SectionStateStore
import app.ads2.setTitleUpperCase
import com.flipboard.branch.BranchProvider
import app.feed.BranchTopicInfo
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.gui.section.SectionTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

class BranchInviteHandler(
        private val branchProvider: BranchProvider,
        private val flipboardManager: FlipboardManager
) : PickerViewModelBase(), SectionStateStore {
    /**
     * Reported by isActive and written only by setAllEnabled.
     */
    private var inviteShown = false
    private val sectionViewStates = LinkedHashMap<Section, SectionTracker>()
    /**
     * Returned by getKey, and stays "unknown" until setSourceName is called.
     */
    private var sourceName: String = "unknown"

    /**
     * Runs from the dismiss listener for every dismissal. The follows happen here, not in the
     * button handler, so "Not now" or back gives success 0, with no follows and no num_items.
     */
    private fun logResult(properties: BranchTopicInfo, success: Boolean, followTopic: Boolean, followUser: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        if (success) {
            var numFollows = 0
            if (followTopic && success) {
                // The topic is looked up again by id, and the referrer id is set on its TOC
                // reference before following.
                val topic = flipboardManager.currentUser.getSectionById(properties.topicSectionId)
                topic.tocSectionRef.setFromUserId(properties.fromUserId)
                flipboardManager.currentUser.followSection(topic, true, true, "branch_deep_link", null, null, null, null)
                ++numFollows
            }

            if (followUser) {
                val user = flipboardManager.currentUser.getSectionById(properties.userSectionId)
                user.tocSectionRef.setFromInvite(true)
                flipboardManager.currentUser.followSection(user, true, true, "branch_deep_link", null, null, null, null)
                ++numFollows
            }
            // Counts the follows actually made: both rows checked gives 2, one checked gives 1.
            usageEvent.set(UsageEvent.CommonEventData.num_items, numFollows)
        }

        usageEvent.submit()
    }

    fun setSourceName(name: String) {
        sourceName = name
    }

    fun showDialog(context: Context) {
        // Without referral parameters no dialog and no usage event are produced.
        val properties = branchProvider.getReferringParams(context) ?: return

        val topicName = "#" + properties.topicName
        val userName = properties.userName

        // Maps each row label to its checked state; insertion order puts the topic before the
        // user, matching the keys array built below.
        val sections = LinkedHashMap<String, Boolean>()

        val dialogTitle: String
        val topic = flipboardManager.currentUser.getSectionById(properties.topicSectionId)
        val user = flipboardManager.currentUser.getSectionById(properties.userSectionId)

        // Neither followed gives both rows and the plural title; only the topic unfollowed gives
        // one topic row; only the user unfollowed gives one user row; both followed logs and
        // returns without a dialog.
        if (!topic.isFollowedAuthor()) {
            sections[topicName] = true
            if (!user.isFollowedAuthor()) {
                sections[userName] = true
                val format = context.getString(R.string.branch_invite_dialog_title_multiple)
                // Only the first space-separated word goes into the plural title, so "first last"
                // becomes "first".
                val authorName = userName.split(" ").first()
                dialogTitle = String.format(format, topicName, authorName)
            } else {
                val format = context.getString(R.string.branch_invite_dialog_title_singular)
                dialogTitle = String.format(format, topicName)
            }
        } else {
            if (user.isFollowedAuthor()) {
                FlipLog.internal.log("Tried to show a branch dialog when the user already followed both sections")
                return
            }

            sections[userName] = true
            val format = context.getString(R.string.branch_invite_dialog_title_singular)
            dialogTitle = String.format(format, userName)
        }

        // Snapshot of the labels; the listener's which index points into this array.
        val keys = sections.keys.toTypedArray()
        // Captured by the lambdas below; the positive handler runs before the dismiss listener
        // reads them.
        var success = false
        var followTopic = false
        var followUser = false

        AlertDialogBuilder(context).setTitleUpperCase(dialogTitle)
            .setMultiChoiceItems(keys, sections.values.toBooleanArray()) { dialog, which, isChecked ->
                sections[keys[which]] = isChecked

                // Enable the "Follow" button when there is something selected
                val isFollowButtonEnabled = sections.values.any { it }
                (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = isFollowButtonEnabled
            }
            .setPositiveButton(R.string.social_button_follow) { _, _ ->
                followTopic = sections[topicName] ?: false
                // A row that was left out of the dialog yields null, so it counts as not followed.
                followUser = sections[userName] ?: false
                success = true
            }
            .setOnDismissListener { logResult(properties, success, followTopic, followUser) }
            .setNegativeButton(R.string.not_now_button, null)
            .show()

        // Submitted right after show, whatever the user then chooses.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        usageEvent.submit()
    }

    override fun isActive(): Boolean {
        return inviteShown
    }

    /**
     * Returns the Section-keyed field declared below, not the label map used in showDialog;
     * nothing in this class writes to it.
     */
    override fun getSectionNames(): MutableMap<Section, String> = sections

    override fun getSectionEnabled(): MutableMap<Section, Boolean> = sectionEnabled

    /**
     * Only toggles the flag that isActive returns.
     */
    override fun setAllEnabled(enabled: Boolean) {
        inviteShown = enabled
    }

    override fun getSectionViewStates(): MutableMap<Section, SectionTracker> = sectionViewStates

    override fun getKey(): String = sourceName

    private val sectionEnabled: MutableMap<Section, Boolean> = LinkedHashMap()
    private val sections: MutableMap<Section, String> = LinkedHashMap()
}
