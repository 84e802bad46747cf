/*
 * Presents the topic-added item over the activity's content container and, on accept, opens
 * HomeCarouselActivity on the added section with the given source; its seen flag is stored under
 * topic_added_to_home_check_it_out.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.UserCommsItem
import flipboard.service.Section

internal class TopicAddedHandler(
        private val section: Section,
        private val activity: FlipboardActivity,
        private val source: String
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showTopicAdded(item)
    }

    fun showTopicAdded(item: UserCommsItem) {
        // Stored before presenting, so code that formats titles from currentSection sees this
        // section; it is not cleared afterward.
        UserCommsManager.currentSection = section

        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    view = activity.contentContainer,
                    onAccept = { _, _ ->
                        activity.startActivity(HomeCarouselActivity.IntentFactory.buildIntent(activity, source, HomeCarouselActivity.LaunchAction.SectionAction(section.remoteId)))
                    },
                    markSeen = { UserCommSeenStore.setSeen("topic_added_to_home_check_it_out", true) }
            )
        }
    }
}
