/*
 * Deferred action that, when invoked, starts the prepared Picasso request into the given bitmap
 * target.
 */
package flipboard.util

import com.squareup.picasso.RequestCreator

internal class LoadIntoTargetAction(
        private val requestCreator: RequestCreator,
        private val bitmapLoadTarget: BitmapLoadTarget) : () -> Unit {

    override fun invoke() {
        requestCreator.into(bitmapLoadTarget)
    }
}
