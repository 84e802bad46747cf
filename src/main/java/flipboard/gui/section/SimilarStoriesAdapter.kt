/*
 * Lists similar stories in a RecyclerView as one header row followed by one row per feed item. Row
 * type comes from position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills story rows with the item's title and a publisher name. Tapping a story row opens it
 * through SectionItemLauncher when it converts to a valid item, and records a usage event either
 * way.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.ads2.ActionTracker
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import app.usage.UsageEventFactory

class SimilarStoriesAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>
    ) : RecyclerView.Adapter<ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder !is StoryViewHolder) {
            // Nothing to bind to this view type.
            return
        }

        // Position 0 is the header, so rows are shifted by one: position 1 reads items[0].
        val item = items[position - 1]
        val title = item.strippedTitle
        // Use the author's title unless it points at the CDN; otherwise fall back to the host name.
        val publisher = item.authorSectionLink?.title?.takeUnless { it.contains("cdn.example") }
            ?: SectionTextHelper.getHostName(item)
        holder.storyTitle.text = title
        holder.storyPublisher.text = publisher
        // The adapter position, header included, is passed to both the launcher and the tracker,
        // so the first story reports 1.
        holder.similarStoryView.setOnClickListener {
            item.toValidItem()?.let { validItem->
                val view = holder.similarStoryView
                val activity = ActionTracker.activityFor(view)
                SectionItemLauncher.openItem(validItem, section, position, activity, false, view, "story_roundup")
            }
            UsageEventFactory.trackStoryClick(section,item,position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            else -> StoryViewHolder(parent)
        }
    }

    /**
     * The extra row is the header; an empty list still shows it, giving a count of 1.
     */
    override fun getItemCount() = items.size + 1

    /**
     * Only position 0 gets the header type.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_STORY

    class HeaderViewHolder (parent: ViewGroup) : ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false)
    )

    class StoryViewHolder(parent: ViewGroup): ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)
    ) {
        val storyTitle : TextView by bindView(R.id.similar_story_title)
        val storyPublisher : TextView by bindView(R.id.similar_story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story_view)
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_STORY = 1
    }
}
