/*
 * A constraint-layout sheet that inflates its own edu_sheet layout using the Flipboard_EDUSheet
 * default style and exposes its title, its description and two icon buttons for callers to fill
 * in.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.core.R

class EduSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, R.style.Flipboard_EDUSheet) {

    val titleTextView by bindView<TextView>(this, R.id.edu_sheet_title)
    val descriptionTextView by bindView<TextView>(this, R.id.edu_sheet_description)
    val actionButtonPrimary by bindView<IconButton>(this, R.id.edu_sheet_action_primary)
    val actionButtonSecondary by bindView<IconButton>(this, R.id.edu_sheet_action_secondary)

    init {
        // The bound views can be found by their ids only after this inflation attaches the
        // layout's views as children of this sheet.
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
    }
}
