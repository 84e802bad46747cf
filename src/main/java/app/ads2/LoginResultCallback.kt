package app.ads2

import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardApp
import ro.e_2

internal class LoginResultCallback(
    private val callback: (error: String?) -> Unit
) : e_2<FlapObjectResult> {
    override fun accept(result: FlapObjectResult) {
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
