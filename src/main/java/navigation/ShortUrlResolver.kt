package navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/** Opens the long form of a shortened app link, once the server has lengthened it. */
object ShortUrlResolver {
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean =
        response != null && response.success && !response.result?.url.isNullOrEmpty()

    /** Handles the lengthened url as if the user had opened it. */
    @JvmStatic
    fun open(context: Context, result: LengthenURLResponse.Result, fromValue: String?, intent: Intent?) {
        FlipboardUrlHandler.handleUrl(context, Uri.parse(result.url), fromValue, intent)
    }
}
