package helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.ads2.IntentLauncher
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * A "flip it" referral: a short link that the Play Store passed on at install (or that the user
 * opened), lengthened by the server. Opening it shows what the long URL points at.
 */
object FlipItReferral {

    /** True when the server lengthened the link and gave a URL to open. */
    @JvmStatic
    fun isValidReferral(response: LengthenURLResponse?): Boolean =
        response != null && response.success && !response.result?.url.isNullOrBlank()

    /**
     * Opens the lengthened URL: the app's own links through the URL handler, any other page in the
     * in-app browser.
     */
    @JvmStatic
    fun launchReferral(context: Context, result: LengthenURLResponse.Result?, navFrom: String, intent: Intent?) {
        val url = result?.url ?: return
        if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), navFrom, intent)) {
            IntentLauncher.openUrl(context, null, url, navFrom)
        }
    }
}
