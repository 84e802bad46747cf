/*
 * Feeds a fixed list of SectionItem entries into a RecyclerView, one FranchiseCarouselViewHolder
 * per entry, each holder created for this adapter's section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import feed.cards.FranchiseCarouselViewHolder
import feed.cards.SectionItem
import flipboard.service.Section

class MagazineListAdapter2(private val section: Section,
                           private val actionHandler: SectionActionHandler,
                           private val magazineList: List<SectionItem>) : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {

    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder,
                                  position: Int) {
        // Binds the entry's item with the shared action handler, a false flag and the "pagebox"
        // label; position must lie within magazineList.
        holder.bind(magazineList[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int) = FranchiseCarouselViewHolder
            .create(section, parent)

    override fun getItemCount() = magazineList.size

}
