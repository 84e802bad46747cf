package flipboard.service

import android.os.Build
import app.util.StringFormatter
import bq.Function0

internal object DeviceModelProvider : Function0<String> {
    override fun invoke(): String = StringFormatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
}
