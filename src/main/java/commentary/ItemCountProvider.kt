package commentary

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class ItemCountProvider(
    private val density: Density,
) : (Int) -> Int {
    override operator fun invoke(fullHeight: Int) = initialOffsetY(fullHeight)

    // The argument is ignored; the result is always 40dp in pixels.
    private fun initialOffsetY(fullHeight: Int) = with(density) { 40.dp.roundToPx() }
}
