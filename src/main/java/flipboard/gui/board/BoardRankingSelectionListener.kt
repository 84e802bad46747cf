/*
 * Stores the BoardRanking picked in an AdapterView into a shared AtomicReference; when nothing is
 * selected the stored value is left as it was.
 */
package flipboard.gui.board

import android.view.View
import android.widget.AdapterView
import flipboard.model.BoardRanking
import java.util.concurrent.atomic.AtomicReference
import kotlin.enums.EnumEntries

class BoardRankingSelectionListener(
    private val selected: AtomicReference<BoardRanking?>,
    private val rankings: EnumEntries<BoardRanking>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position maps straight onto enum order, so the adapter's items must follow
        // BoardRanking's entry order.
        selected.set(rankings[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
