/*
 * Turns any login failure into a message for the callback: an offline message when the network
 * manager reports no connection, otherwise a generic try-again-later string; the throwable itself
 * is not inspected.
 */
package app.ads2

import flipboard.core.R
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.functions.Consumer

internal class LoginErrorCallback(
    private val callback: (error: String?) -> Unit
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        callback(
            if (!FlipboardApp.get().networkManager.isConnected)
                FlipboardApp.get().appContext.getString(R.string.fl_account_login_failed_offline_message)
            else FlipboardApp.get()
                .appContext.getString(R.string.please_try_again_later)
        )
    }
}
