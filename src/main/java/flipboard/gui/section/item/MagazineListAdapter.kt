/*
 * Shows a fixed list of magazine feed items as franchise carousel page boxes, with every holder
 * created for the same section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import feed.cards.FranchiseCarouselViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineListAdapter(private val section: Section, private val magazineList: List<FeedItem>) :
        RecyclerView.Adapter<FranchiseCarouselViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FranchiseCarouselViewHolder =
        FranchiseCarouselViewHolder.create(section, parent, true)

    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
        // Each item is bound under the "magazine" tag with isSquare set to false.
        holder.bindPageBox(magazineList[position], "magazine", isSquare = false)
    }

    /**
     * The count comes straight from the list given at construction.
     */
    override fun getItemCount(): Int = magazineList.size

}
