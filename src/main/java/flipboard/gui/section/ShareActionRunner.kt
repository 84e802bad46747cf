/*
 * On row click, opens the off-topic dialog for the item and section, passing the topic list
 * captured when this runner was built.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.ActionListItemViewHolder

class ShareActionRunner(
        private val activity: FlipboardActivity,
        private val item: FeedItem, private val section: Section, private val navFrom: String, private val topics: List<ItemOverflowMenu.TopicLink>) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) {
        ItemOverflowMenu.showOffTopicDialog(activity, item, section, navFrom, topics)
    }
}
