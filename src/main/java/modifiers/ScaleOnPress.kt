/*
 * A pointer handler sets a remembered pressed flag on each press and release, and a graphics layer
 * draws the element at an animated scale that follows that flag.
 */
package modifiers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/** Shrinks the element a little while it is pressed (it still gets its own clicks). */
fun Modifier.scaleOnPress(pressedScale: Float = 0.95f): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, label = "scaleOnPress")
    // The graphics layer scales only the drawing, so the element's layout size and its neighbours
    // stay put.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.pointerInput(Unit) {
        awaitEachGesture {
            // Listening in the Initial pass without requiring an unconsumed down lets this handler
            // see the press before the element's own click handling. It consumes nothing, so those
            // clicks still work.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            pressed = true
            // This returns on release or on cancellation, so pressed is reset either way.
            waitForUpOrCancellation(pass = PointerEventPass.Initial)
            pressed = false
        }
    }
}
