package app.browser

import androidx.browser.customtabs.CustomTabsClient
import flipboard.service.FlipboardManager

/** The browser that would show pages as Custom Tabs, if the device has one. */
object CustomTabs {
    /** The package of the Custom Tabs browser, or null when there is none. */
    val packageName: String?
        get() = CustomTabsClient.getPackageName(FlipboardManager.instance.appContext, null)

    val isAvailable: Boolean
        get() = packageName != null
}
