/*
 * Builds a device label from the manufacturer and the model, joined by a hyphen.
 */
package flipboard.service

import android.os.Build
import app.util.StringFormatter
internal object DeviceModelProvider : () -> String {
    override fun invoke(): String = StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
}
