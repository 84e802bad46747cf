/*
 * Draws one subsection title and reports taps on it. A tap repaints this holder as selected at
 * once and then hands its position to the adapter, which redraws the previously selected row.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import app.util2.resolveThemeColor

internal class SubsectionViewHolder(parent: ViewGroup,
                           private val showUnderline: Boolean,
                           private val onPositionSelected: (Int) -> Unit) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.topic_space_subsections_bar_title, parent, false)) {

    /**
     * Both colors are resolved once per holder from the current theme and reused on every bind.
     */
    private val activeColor = itemView.context.resolveThemeColor(R.attr.textPrimary)
    private val inactiveColor = itemView.context.resolveThemeColor(R.attr.textTertiary)
    private val textView = itemView.findViewById<TextView>(R.id.topic_space_subsections_bar_title_text).apply {
        // Only the title text accepts clicks, not the whole row.
        setOnClickListener { onTitleClicked() }
    }
    private val underline = itemView.findViewById<View>(R.id.topic_space_subsections_bar_title_underline)

    private fun onTitleClicked() {
        updateSelection(true)
        // bindingAdapterPosition gives the adapter the row's current index, so the callback picks
        // the matching subsection.
        onPositionSelected(bindingAdapterPosition)
    }

    private fun updateSelection(selected: Boolean) {
        textView.setTextColor(if (selected) activeColor else inactiveColor)
        // INVISIBLE keeps the underline's space, so a title's layout stays the same whether or not
        // it is selected.
        underline.visibility = if (showUnderline && selected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, selected: Boolean) {
        updateSelection(selected)
        textView.text = subsection.title
    }
}
