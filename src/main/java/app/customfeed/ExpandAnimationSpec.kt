/*
 * Gives every expand or collapse transition segment the same 250-millisecond tween, whichever
 * Boolean states the segment runs between.
 */
package app.customfeed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

internal object ExpandAnimationSpec : @Composable (Transition.Segment<Boolean>) -> FiniteAnimationSpec<Float> {
    @Composable
    override fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> {
        return tween<Float>(250)
    }
}
