/*
 * Draws the sorting row and its exposed dropdown menu, with the open state held in sortingOpen,
 * which the caller owns. The menu is visible while that flag is true. Dismissing the menu clears
 * the flag. Choosing an option goes through RankingMenuContent, which gets the same flag and
 * onSelected callback.
 */
package app.customfeed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R

import eb.BoardRanking

import typography.AppTheme

/** The full-width row showing the selected sorting option, followed by its dropdown menu. */
@OptIn(ExperimentalMaterialApi::class)
internal class RankingDropdown(
    private val sortingOpen: MutableState<Boolean>,
    private val presenter: CustomFeedPresenter,
    private val selected: BoardRanking,
    private val onSelected: (BoardRanking) -> Unit,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        renderSortingMenu(scope)
    }

    @Composable
    fun renderSortingMenu(scope: ExposedDropdownMenuBoxScope) {
        val boxModifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        Row(modifier = boxModifier) {
            Text(
                text = "Sorting Option:",
                color = colorResource(R.color.text_primary),
                style = AppTheme.LabelStyles.label,
            )
            // A weight with fill set to true makes the selected title take all the row width left
            // after the label.
            val textModifier = Modifier.padding(horizontal = 8.dp).weight(1.0f, true)
            Text(
                text = presenter.rankingTitleOf(selected),
                modifier = textModifier,
                color = colorResource(R.color.text_primary),
                style = AppTheme.TextStyles.body,
            )
        }
        // Reading the flag here subscribes this composable, so opening or closing the menu
        // recomposes it.
        val expanded = sortingOpen.value
        // Remembered without keys, so the same dismiss action is reused across recompositions and
        // stays bound to the first sortingOpen passed in.
        val dismissAction = remember { ClearFlagAction(sortingOpen) }
        scope.ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = dismissAction,
            content = { RankingMenuContent(onSelected, sortingOpen, presenter)(this) },
        )
    }
}
