/*
 * Shows an intro item's body text plus an author name and description. Tapping the name opens the
 * item's section link.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.service.Section

class IntroHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {

    private val bodyView = itemView.findViewById<TextView>(R.id.package_item_intro_text)
    private val authorNameView = itemView.findViewById<TextView>(R.id.package_item_intro_author_name)
    private val authorDescriptionView = itemView.findViewById<TextView>(R.id.package_item_intro_author_description)
    private lateinit var introItem: ItemIntroItem

    init {
        // The listener is set once and reads introItem at click time, so it acts on the latest
        // bound item. A click before the first bind would throw, since the field is lateinit. A
        // null link makes the tap do nothing.
        authorNameView.setOnClickListener {
            introItem.sectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        introItem = packageItem as ItemIntroItem
        bodyView.text = introItem.title

        AndroidUtils.setTextOrHide(authorNameView, introItem.sectionTitle)

        AndroidUtils.setTextOrHide(authorDescriptionView, introItem.sectionId)
    }
}
