/*
 * Lets a preference category drop all margins on its row view when it has no visible title. The
 * flag is off by default and is checked on each bind, so it must be set before the row is bound to
 * take effect.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    private var collapseMargins = false
    /**
     * Runs after the default binding, so the margins set here replace whatever the default layout
     * applied.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        if (collapseMargins) {
            val categoryTitle = title
            // A null, empty or whitespace-only title counts as no text. A category with a real
            // title keeps its margins even when the flag is on.
            if (categoryTitle == null || categoryTitle.isBlank()) {
                val v = holder.itemView
                // Assumes the row's layout params are MarginLayoutParams; any other type makes
                // this cast throw.
                val p = v.layoutParams as ViewGroup.MarginLayoutParams
                p.setMargins(0, 0, 0, 0)
                v.layoutParams = p
            }
        }
    }

    // Clear all margins of the category view when it has no text to show
    fun setCollapseMargins(collapseMargins: Boolean) {
        this.collapseMargins = collapseMargins
    }
}
