/*
 * Provides Compose helpers: scroll-direction detection for lazy lists, lifecycle-bound flows, and
 * a press-to-shrink modifier. isScrollingUp keeps the last seen position in remembered state and
 * compares it on each read. scaleDownOnPress switches a PressState value that both drives the
 * scale animation and restarts its own pointer handler.
 */
package fenralia

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow
import androidx.compose.foundation.lazy.LazyListState

// Compares the current scroll position with the last one seen to tell the scroll direction.
@Composable
fun LazyListState.isScrollingUp(): Boolean {
    var firstValue by remember(this) { mutableStateOf(firstVisibleItemIndex) }
    var secondValue by remember(this) { mutableStateOf(firstVisibleItemScrollOffset) }

    return remember(this) {
        derivedStateOf {
            // When the first visible index has changed, a smaller index means scrolling up; for
            // example, 3 to 2 gives true. Otherwise the offsets are compared, and an unchanged
            // offset also counts as up.
            if (firstValue != firstVisibleItemIndex) {
                firstValue > firstVisibleItemIndex
            } else {
                secondValue >= firstVisibleItemScrollOffset
            }.also {
                // The current position is stored as the baseline for the next comparison.
                firstValue = firstVisibleItemIndex
                secondValue = firstVisibleItemScrollOffset
            }
        }
    }.value
}

@Composable
fun <T> rememberFlow(flow: Flow<T>, lifecycle: LifecycleOwner = LocalLifecycleOwner.current): Flow<T> =
    remember(flow, lifecycle) {
        // Collection runs only while the lifecycle is at least STARTED. Remembering the wrapped
        // flow keeps the same instance across recompositions.
        flow.flowWithLifecycle(lifecycle.lifecycle, Lifecycle.State.STARTED)
    }

fun Modifier.scaleDownOnPress(scale: Float = 0.95f): Modifier = composed {
    val pressed = remember { mutableStateOf(PressState.Idle) }
    val buttonScale: Float by animateFloatAsState(if (pressed.value == PressState.Pressed) scale else 1f, label = "button animation")

    return@composed this
        .graphicsLayer {
            scaleX = buttonScale
            scaleY = buttonScale
        }
        .pointerInput(pressed.value) {
            awaitPointerEventScope {
                if (pressed.value != PressState.Pressed) {
                    // The press is caught even if another handler, such as clickable, already
                    // consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    pressed.value = PressState.Pressed
                } else {
                    waitForUpOrCancellation()
                    pressed.value = PressState.Idle
                }
            }
        }
}
