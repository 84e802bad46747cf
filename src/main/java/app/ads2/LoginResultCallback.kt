/*
 * Maps a login result to the callback's single argument: null on success, otherwise a localized
 * try-again-later message.
 */
package app.ads2

import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.functions.Consumer

internal class LoginResultCallback(
    private val callback: (error: String?) -> Unit
) : Consumer<FlapObjectResult<*>> {
    override fun accept(result: FlapObjectResult<*>) {
        // The callback receives null only here; every failure path passes a non-null message.
        if (result.success) callback(null)
        else {
            when (result.errorcode) {
                1102,
                1107 -> callback(
                    FlipboardApp.get().appContext.getString(R.string.please_try_again_later)
                )
                else -> callback(
                    FlipboardApp.get().appContext.getString(R.string.please_try_again_later)
                )
            }
        }
    }
}
