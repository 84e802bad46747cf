package referrer

import app.feed.UrlItem
import flipboard.service.FlipboardManager

/** The "Referer" header sent with the web pages the app opens: the app itself, as Android app referrers are written. */
object ReferrerHelper {
    /** The referrer for opening [url] from the app. */
    @JvmStatic
    fun forUrl(url: String?): String = "android-app://${FlipboardManager.instance.appContext.packageName}/"

    /** The referrer for opening the web page of [item]. */
    @JvmStatic
    fun forUrlItem(item: UrlItem<*>): String = forUrl(item.openUrl)
}
