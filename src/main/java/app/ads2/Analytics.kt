package app.ads2

import android.content.Context
import app.util2.AndroidUtils
import flipboard.service.FlipboardManager

/** Facts about the user that the attribution and first-launch events carry. */
object Analytics {

    @JvmStatic
    val instance: Analytics
        get() = this

    /** True once the user has been through the first launch, false for a fresh install. */
    @JvmStatic
    val isExistingUser: Boolean
        get() = !FlipboardManager.instance.isFirstLaunch()

    /** True when the app opens to the home carousel (phones), false for the tablet contents. */
    fun isHomeCarousel(): Boolean = FlipboardManager.instance.launchTarget == FlipboardManager.LaunchTarget.HOME_CAROUSEL

    /** Shows a short note to the developer who changed a debug or Labs setting. */
    @JvmStatic
    fun showMessage(context: Context, message: CharSequence) = AndroidUtils.showMessage(context, message)
}
