/*
 * Adds an app() extension on AppReceiver that returns the app's central FlipboardManager.
 */
package app.ext

import flipboard.service.FlipboardManager

fun AppReceiver.app(): FlipboardManager {
    return FlipboardManager.instance
}
