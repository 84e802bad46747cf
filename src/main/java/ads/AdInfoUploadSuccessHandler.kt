/*
 * Logs a successful ad info upload and, on builds with the internal package, also writes the
 * uploaded payload to the debug settings log.
 */
package ads

import app.settings.DebugSettingsFragment2
import flipboard.service.FlipboardManager
import ku.j0_2
import ro.e_2
import st.e0_2

class AdInfoUploadSuccessHandler (private val payload: String) : e_2<j0_2<e0_2>> {

    override fun accept(it: j0_2<e0_2>) {
        AdHelper.log.info("Successfully uploaded ad info")
        if (FlipboardManager.instance.hasInternalPackage()) {
            DebugSettingsFragment2.log(payload)
        }
    }
}
