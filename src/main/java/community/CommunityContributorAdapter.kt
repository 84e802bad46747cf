/*
 * Shows a growing list of contributor rows, one per Commentary, and tells the owner when the last
 * row is bound so more can be fetched. addContributors appends to the list and redraws every row.
 * onBindViewHolder picks a title color from the tab string and hands it to the holder. The
 * holder's bind fills in the name, description and avatar, then sets up the follow button and row
 * click only when the commentary yields an author section link.
 */
package community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionTextHelper as AdMetricsTracker
import flipboard.gui.section.LinkRouter
import flipboard.model.Commentary
import flipboard.service.Section

class CommunityContributorAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section
) : RecyclerView.Adapter<CommunityContributorAdapter.ContributorViewHolder>() {
    /**
     * Replaced with a new concatenated list on each append, so it only grows and keeps any
     * duplicates a caller passes in.
     */
    private var contributors: List<Commentary> = emptyList()
    /**
     * Runs each time the last position is bound. That can happen more than once for the same end
     * of list, for example after notifyDataSetChanged or when scrolling back to it, so the
     * callback has to tolerate repeats.
     */
    private var onBottomReached: (() -> Unit)? = null

    fun addContributors(contributorList: List<Commentary>) {
        contributors = contributors + contributorList
        // Rebinds every row, not just the appended range, which can fire the bottom callback again
        // right away.
        notifyDataSetChanged()
    }

    fun setOnBottomReached(onBottomReached: () -> Unit) {
        this.onBottomReached = onBottomReached
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Only the exact tab string "experts" gets brand_red, and every other value gets white.
        // The chosen color reaches bind, which forwards it to the avatar loader.
        val titleColor =
            AndroidUtils.getColorById(
                activity,
                if (tabString == "experts") R.color.brand_red else R.color.white
            )
        holder.bind(contributors[position], titleColor)
        // With three contributors, binding position 2 fires the callback. With an empty list
        // nothing is bound, so it never fires.
        if (position == contributors.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        // viewType is ignored because every row uses the same layout.
        return ContributorViewHolder(parent, parentSection)
    }

    class ContributorViewHolder(parent: ViewGroup, private val parentSection: Section) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.community_group_contributor_item, parent, false)
        ) {
        private val titleTextView: TextView by bindView(R.id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindView(R.id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindView(R.id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindView(R.id.community_group_contributor_item_follow_button)

        private val avatarSize by bindDimen(R.dimen.recommended_user_avatar_size)
        private val borderThickness by bindDimen(R.dimen.facepile_border_thickness)

        fun bind(commentary: Commentary, titleColor: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            // A missing authorImage gives a null URL, which is passed to the loader as is.
            val imageUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            AdMetricsTracker.loadImageSized(
                itemView.context, null, imageUrl, avatarImageView, avatarSize, borderThickness, titleColor
            )

            // Prepare follow button
            val authorSectionLink = commentary.findAuthorSectionLink()
            // Holders are reused, so the else branch hides the button and clears the click
            // listener left over from an earlier row.
            if (authorSectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                // One Section is built per bind and shared by the follow button and the click
                // listener.
                val section = Section(authorSectionLink)
                followButton.setSection(section)
                // Every row reports the parent section's remoteId as its feed id.
                followButton.setFeedId(parentSection.remoteId)

                // Set onClick listener to navigate to contributor's section
                itemView.setOnClickListener {
                    LinkRouter.fromSection(section).startActivity(itemView.context, "group_member_list")
                }
            } else {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }
}
