package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A pagebox shown as a two-column grid of square section cards. */
class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs) {
    override fun createLayoutManager(): RecyclerView.LayoutManager = GridLayoutManager(context, 2)

    override val squareCards: Boolean = true
}
