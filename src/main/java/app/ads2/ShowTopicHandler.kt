/*
 * Presents an item whose title is filled in with the title of UserCommsManager.currentSection,
 * falling back to an empty string when no section is set; TopicAddedHandler sets that section.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class ShowTopicHandler(
        private val activity: FlipboardActivity,
        private val view: View
): (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showTopic(item)
    }

    fun showTopic(item: UserCommsItem) {
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    view = view,
                    title = formatText(item.title, UserCommsManager.currentSection?.title ?: "")
            )
        }
    }
}
