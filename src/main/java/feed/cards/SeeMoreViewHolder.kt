/*
 * Footer cell of a package that opens the franchise group's section link when tapped. bind stores
 * the group taken from a SeeMoreItem, so bind must run before any tap, since franchiseItem is
 * lateinit. The label text from the layout is capitalized once, at construction.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.capitalizeWords
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.GroupItem

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
  PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_see_more, parent, false)) {

  private val seeMoreText: TextView = itemView.findViewById(R.id.package_see_more_text)
  private lateinit var franchiseItem: GroupItem<FeedItem>

  init {
    itemView.setOnClickListener { onSeeMoreClick(this, it) }
    seeMoreText.text = seeMoreText.text.capitalizeWords()
  }

  override fun bind(packageItem: ListItem, section: Section) {
    franchiseItem = (packageItem as SeeMoreItem).franchiseItem
  }

  companion object {
    private fun onSeeMoreClick(holder: SeeMoreViewHolder, view: View) {
      // A group without a section link makes the tap do nothing.
      holder.franchiseItem.sectionLink?.let { holder.actionHandler.openSectionLink(it) }
    }
  }
}
