/*
 * Draws one sort-menu row: a 24 dp check icon when this row's sortType equals the selected one,
 * otherwise a blank 24 dp gap, then a 12 dp gap and the label. Both sort types are fixed at
 * construction, so a change of selection needs a new instance before the check mark moves.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class DropdownItemContent(
    private val selectedSortType: MagazinePickerViewModel.MagazineSortType,
    private val sortType: MagazinePickerViewModel.MagazineSortType
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(_menuScope: RowScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selectedSortType == sortType) {
                Icon(
                    painterResource(flipboard.core.R.drawable.ic_check),
                    "",
                    Modifier.size(24.dp),
                    colorResource(com.flipboard.ui.core.R.color.text_primary)
                )
            } else {
                // Keeps the text aligned with the checked item.
                Spacer(Modifier.width(24.dp))
            }
            Spacer(Modifier.width(12.dp))
            // Every label starts 36 dp from the row start (24 + 12), whether or not the row is
            // checked.
            Text(getMagazineSortTypeDisplayText(sortType))
        }
    }
}
