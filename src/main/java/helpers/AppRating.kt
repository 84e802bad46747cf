package helpers

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/**
 * The "rate the app" prompt: ServiceAccountPrompts.checkAppRating decides when it is due and calls
 * [showRateMe]; the next section the user pages through then adds the rate-me page ([shouldShow]).
 */
object AppRating {
    @Volatile
    private var pending = false

    /** The prompt leads to the Play Store, so it needs one (and the full app). */
    @JvmStatic
    fun canShowRateMe(): Boolean {
        if (FlipboardManager.isBoxerBuild) return false
        return try {
            FlipboardManager.instance.appContext.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun showRateMe(show: Boolean) {
        pending = show
    }

    /** Whether the rate-me page should be added now; answering yes takes the request. */
    @JvmStatic
    fun shouldShow(): Boolean = synchronized(this) {
        val show = pending
        pending = false
        show
    }
}
