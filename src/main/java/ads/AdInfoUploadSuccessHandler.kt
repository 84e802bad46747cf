/*
 * Logs a successful ad info upload and, on builds with the internal package, also writes the
 * uploaded payload to the debug settings log.
 */
package ads

import app.settings.DebugSettingsFragment2
import flipboard.service.FlipboardManager
import retrofit2.Response
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.ResponseBody
class AdInfoUploadSuccessHandler (private val payload: String) : Consumer<Response<ResponseBody>> {

    override fun accept(response: Response<ResponseBody>) {
        AdHelper.log.info("Successfully uploaded ad info")
        if (FlipboardManager.instance.hasInternalPackage()) {
            DebugSettingsFragment2.log(payload)
        }
    }
}
