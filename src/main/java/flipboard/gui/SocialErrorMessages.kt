/*
 * Texts of the short messages shown when a like, an unlike or a share through a service fails.
 */
package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.model.ConfigService

object SocialErrorMessages {
    /** [liked] is the state that was asked for: true for a like, false for an unlike. */
    @JvmStatic
    fun likeErrorMsg(context: Context, service: ConfigService, liked: Boolean): String = when {
        liked -> context.getString(R.string.like_error_title)
        !service.supportsUnlike -> context.getString(R.string.unlike_error_unsupported_format, service.displayName() ?: "")
        else -> context.getString(R.string.unlike_error_title)
    }

    @JvmStatic
    fun shareErrorMsg(context: Context, service: ConfigService?): String = context.getString(R.string.share_error_generic)
}
