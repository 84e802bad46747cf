/*
 * Shows topics as tag views and tracks which ones the user has selected, with an optional cap and
 * an optional one-time auto-selection of the first row. Binding sets each tag's selected state
 * from selectedTopics and wires taps to toggleSelection. That method updates the set and the tag
 * together, then reports the whole set to the listener.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

class TopicSelectionAdapter(private val selectionChangedListener: SelectionChangedListener?) :
    ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {

    interface SelectionChangedListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }

    /**
     * Insertion order is kept, so first() is always the oldest remaining selection.
     */
    val selectedTopics: MutableSet<TopicInfo> = LinkedHashSet()

    var maxSelection: Int? = null
    var autoSelectFirst: Boolean = false
    /**
     * Stays true for the adapter's lifetime, so rebinding position 0 never selects it again.
     */
    private var autoSelectDone = false
    var maxSelectionReached: ((topicTitle: String) -> Unit)? = null

    private fun toggleSelection(viewHolder: TopicTagViewHolder, item: TopicInfo) {
        val nextSelectionSize = selectedTopics.size + 1
        val max = maxSelection
        // Only unselected tags are checked against the cap, so deselecting always works. For
        // example, with max 3 and three selected, a fourth tap gives size 4 > 3 and reports the
        // oldest topic's title instead.
        if (max != null && !viewHolder.topicTagView.isSelected && nextSelectionSize > max) {
            maxSelectionReached?.invoke(selectedTopics.first().title)
        } else {
            if (selectedTopics.contains(item)) {
                selectedTopics.remove(item)
                viewHolder.topicTagView.isSelected = false
            } else {
                selectedTopics.add(item)
                viewHolder.topicTagView.isSelected = true
            }
        }
        // Runs even when the cap blocked the change. The live mutable set is passed, not a copy.
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val item = getItem(position)
        holder.topicTagView.setTopicText(item.title)
        holder.topicTagView.isSelected = selectedTopics.contains(item)
        holder.topicTagView.setOnClickListener { toggleSelection(holder, item) }

        if (autoSelectFirst && !autoSelectDone && position == 0) {
            autoSelectDone = true
            toggleSelection(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val topicTagView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.simple_topic_tag_view, parent, false)
        return TopicTagViewHolder(topicTagView as TopicTagView)
    }

}
