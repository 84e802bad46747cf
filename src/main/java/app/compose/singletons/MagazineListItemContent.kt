/*
 * Builds one lazy-list item: a flat, rounded card holding an optional new-magazine row followed by
 * one row per magazine. The list and callbacks are captured at construction, and the item scope
 * goes unused. All magazine rows are composed together inside this single item, not one lazy item
 * each.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Magazine

internal class MagazineListItemContent(
    private val showAddButton: Boolean,
    private val addAction: () -> Unit,
    private val magazines: List<Magazine>,
    private val onMagazineClick: (Magazine) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(_itemScope: LazyItemScope) {
        val navigationItemModifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
        // Padding comes after fillMaxWidth, so the card spans the full width less 12 dp on each
        // side.
        val leadingPaddingModifier = navigationItemModifier.padding(horizontal = 12.dp)
        val cardElevation = 0.dp
        Surface(
            modifier = leadingPaddingModifier,
            shape = RoundedCornerShape(12.dp),
            color = colorResource(com.flipboard.ui.core.R.color.surface_tertiary),
            elevation = cardElevation
        ) {
            val columnModifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
            Column(modifier = columnModifier) {
                // When shown, the add row always comes first. If showAddButton is false and the
                // list is empty, the card has no rows.
                if (showAddButton) {
                    NewMagazineItem(true, addAction)
                }
                if (magazines.isNotEmpty()) {
                    for (magazine in magazines) {
                        MagazineItem(magazine, onMagazineClick)
                    }
                }
            }
        }
    }
}
