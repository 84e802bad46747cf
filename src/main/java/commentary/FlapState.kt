/*
 * Either Idle, or Loaded holding a single FlapResult.
 */
package commentary

import com.flipboard.networking.flap.data.FlapResult

sealed class FlapState {
    object Idle: FlapState()
    class Loaded(val flapResult: FlapResult): FlapState()
}
