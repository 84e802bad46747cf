/*
 * Backs the subsection bar's list: it owns a copy of the titles, the selected index and the
 * selection callback. setSubsections replaces all three and redraws every row, while a tap
 * arriving through onPositionSelected redraws only the row that lost the selection.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink

internal class SubsectionAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {

    private val subsections: MutableList<ValidSectionLink> = ArrayList()
    /**
     * -1 means nothing is selected; onBindViewHolder then marks no row.
     */
    private var selectedIndex = -1
    private var showUnderline = true
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null

    fun getSubsections() = subsections

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        holder.bind(subsections[position], position == selectedIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        notifyDataSetChanged()
    }

    fun setSubsections(newSubsectionsList: List<ValidSectionLink>, selectedIndex: Int, onSubsectionSelected: (ValidSectionLink) -> Unit) {
        this.onSubsectionSelected = onSubsectionSelected
        this.selectedIndex = selectedIndex
        // The incoming list is copied, so later changes to the caller's list do not reach the
        // adapter.
        subsections.clear()
        subsections.addAll(newSubsectionsList)
        notifyDataSetChanged()
    }

    override fun getItemCount() = subsections.size

    /**
     * Tapping the current selection does nothing; tapping 5 while 2 is selected redraws row 2 and
     * passes subsections[5] to the callback.
     */
    private fun onPositionSelected(selectedIndex:Int) {
        val oldSelectedIndex = this.selectedIndex
        if (oldSelectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex
            if (oldSelectedIndex != -1) {
                // The newly selected row is not redrawn here, because its holder has already
                // repainted itself as selected.
                notifyItemChanged(oldSelectedIndex)
            }
            onSubsectionSelected?.invoke(subsections[selectedIndex])
        }
    }
}
