/*
 * Tells DiffUtil that topics are the same item only when they are one object, and unchanged when
 * equal.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
	override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem === newItem
	}

	override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
		return oldItem == newItem
	}
}
