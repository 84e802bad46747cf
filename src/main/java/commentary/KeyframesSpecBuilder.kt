package commentary

import androidx.compose.animation.core.KeyframesSpec

internal object KeyframesSpecBuilder : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override operator fun invoke(p1: KeyframesSpec.KeyframesSpecConfig<Float>) = buildKeyframes(p1)

    private fun buildKeyframes(keyframes: KeyframesSpec.KeyframesSpecConfig<Float>) {
        keyframes.durationMillis = 120
    }
}
