/*
 * Binds a FeedHeaderCondensedItem into the condensed package header layout: title, linkified
 * description, round avatar, author line and an optional follow button. bind stores the header,
 * and the author container's click listener reads it to open the author's section link, so a click
 * before the first bind would throw. The author's Section is looked up from the current user
 * through that link. It decides whether the follow button is offered and is passed to the button.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.linkifySectionLinks
import app.util2.getColorById
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CondensedPackageHeaderViewHolder(
    parent: ViewGroup, private val actionHandler: SectionActionHandler
) : FeedViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)
) {

    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)

    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)

    private lateinit var packageHeader: HeaderPackageItem

    init {
        authorContainer.setOnClickListener { onAuthorClick(it) }
    }

    private fun onAuthorClick(view: View) {
        // Does nothing when the header has no section link to open.
        packageHeader.sectionLink?.let { sectionLink ->
            actionHandler.openSectionLink(sectionLink, "package_author")
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        packageHeader = packageItem as HeaderPackageItem

        titleView.text = packageHeader.title
        descriptionView.setTextOrHide(packageHeader.description?.let {
            val context = itemView.context
            // Passes null for the allowed links and no remote id, unlike the status card, which
            // supplies both.
            it.linkifySectionLinks(
                null,
                context.getColorById(R.color.brand_red)
            ) { sectionLink -> actionHandler.openSectionLink(sectionLink) }
        })

        val image = packageHeader.headerImage
        // Hidden when the header has no image, so no empty avatar slot stays in the author row.
        if (image == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(itemView.context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(image)
                .into(avatarView)
        }

        // Resource id 0 means no drawable, so unverified authors get no end icon; setting it on
        // every bind also clears an icon left from a recycled binding.
        val iconRes = if (packageHeader.authorVerified) {
            R.drawable.ic_verified_checkmark
        } else {
            0
        }
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, iconRes, 0
        )
        // The author line shows the section link's title, so a header without a link shows empty
        // author text.
        authorView.text = packageHeader.sectionLink?.title
        val user = packageHeader.sectionLink?.let {
            FlipboardManager.instance.currentUser.getOrAddSectionFromLink(it)
        }
        // The button shows only when the header asks for it, the author's Section resolves and the
        // user does not already follow that author; every other case hides it, which also resets
        // recycled views.
        if (packageHeader.showAuthorFollowButton && user != null &&
            !user.isFollowedAuthor
        ) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(user)
            // The feed id is the remote id of the feed being shown, not of the author's section.
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
