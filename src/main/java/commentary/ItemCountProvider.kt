package commentary

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class ItemCountProvider(
    private val density: Density,
) : (Int) -> Int {
    override operator fun invoke(p1: Int) = itemCountAt(p1)

    // The argument is ignored; the result is always 40dp in pixels.
    private fun itemCountAt(it: Int) = with(density) { 40.dp.roundToPx() }
}
