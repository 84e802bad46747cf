package flipboard.service

import app.ads2.CrashlyticsLogger
import ro.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) = CrashlyticsLogger.log(it)
}
