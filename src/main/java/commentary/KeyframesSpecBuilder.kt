/*
 * Shared, stateless configuration for a float keyframes animation: it sets only the total
 * duration, 120 milliseconds, and adds no intermediate keyframes.
 */
package commentary

import androidx.compose.animation.core.KeyframesSpec

internal object KeyframesSpecBuilder : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override operator fun invoke(keyframes: KeyframesSpec.KeyframesSpecConfig<Float>) = buildKeyframes(keyframes)

    private fun buildKeyframes(keyframes: KeyframesSpec.KeyframesSpecConfig<Float>) {
        keyframes.durationMillis = 120
    }
}
