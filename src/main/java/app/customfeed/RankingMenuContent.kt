/*
 * Builds one dropdown item for each BoardRanking entry, in declaration order; clicking an item
 * closes the menu and reports that option through SelectRankingAction.
 */
package app.customfeed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import eb.BoardRanking

/** The dropdown menu contents, listing each [BoardRanking] option. */
internal class RankingMenuContent(
    private val onSelected: (BoardRanking) -> Unit,
    private val sortingOpen: MutableState<Boolean>,
    private val presenter: CustomFeedPresenter,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        renderOptions(scope)
    }

    @Composable
    fun renderOptions(scope: ColumnScope) {
        for (option in BoardRanking.entries) {
            val itemModifier = Modifier.padding(vertical = 8.dp, horizontal = 8.dp).fillMaxWidth()
            // Keyed on onSelected and option, so each item keeps its action across recompositions
            // unless one of those changes; sortingOpen is not a key. Calling remember inside the
            // loop keeps each slot in place because the number of entries is fixed.
            val dismissAction = remember(onSelected, option) {
                SelectRankingAction(sortingOpen, onSelected, option)
            }

            DropdownMenuItem(
                onClick = dismissAction,
                modifier = itemModifier,
                content = { RankingItemContent(
                    presenter = presenter,
                    option = option,
                )(this) },
            )
        }
    }
}
