/*
 * Toggles an action row's selection on each click and mirrors it in the title color, the check
 * icon and a caller-owned set of selected topics.
 */
package flipboard.gui.section

import android.view.View
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import app.ads2.ActionListItemViewHolder

class ActionItemToggleHandler(private val activity: FlipboardActivity,
                              private val selectedTopics: MutableSet<ItemOverflowMenu.TopicLink>,
                              private val topic: ItemOverflowMenu.TopicLink) : (ActionListItemViewHolder) -> Unit {

    override fun invoke(actionItemViewHolder: ActionListItemViewHolder) {
        // The view's own selected flag is the source of truth and the set follows it, so two
        // clicks restore the original row look and set contents.
        actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
        val selected = actionItemViewHolder.itemView.isSelected
        actionItemViewHolder.titleView.setTextColor(if (selected) AndroidUtils.getColorById(activity, R.color.brand_red)
        else AndroidUtils.resolveThemeColor(activity, R.attr.textPrimary))
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // toggled.
        actionItemViewHolder.selectedIconView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        if (selected) {
            selectedTopics.add(topic)
        } else {
            selectedTopics.remove(topic)
        }
    }
}
