package flipboard.gui.section

import app.ads2.CrashlyticsLogger
import ro.e_2

internal object ErrorLogger : e_2<Throwable> {
    fun logError(throwable: Throwable) {
        CrashlyticsLogger.logException(throwable, null)
    }

    override fun accept(t: Throwable) {
        logError(t)
    }
}
