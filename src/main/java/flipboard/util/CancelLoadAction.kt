/*
 * Deferred action that cancels the Picasso request bound to the given bitmap target.
 */
package flipboard.util

import com.squareup.picasso.Picasso

internal class CancelLoadAction(private val bitmapLoadTarget: BitmapLoadTarget) : () -> Unit {

    override fun invoke() {
        Picasso.get().cancelRequest(bitmapLoadTarget)
    }
}
