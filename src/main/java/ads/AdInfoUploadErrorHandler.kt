/*
 * Records an ad info upload failure with ErrorLogger and, on builds with the internal package,
 * adds a short message to the debug settings log.
 */
package ads

import app.ads2.ErrorLogger
import app.settings.DebugSettingsFragment2
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Consumer
object AdInfoUploadErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        ErrorLogger.logException(error, "Error reporting ad")
        if (FlipboardManager.instance.hasInternalPackage()) {
            DebugSettingsFragment2.log("There was an error uploading the ad payload")
        }
    }
}
