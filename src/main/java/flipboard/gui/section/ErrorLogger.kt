/*
 * Singleton RxJava error consumer that reports every Throwable it receives to
 * CrashlyticsLogger.logException with a null second argument.
 */
package flipboard.gui.section

import app.ads2.CrashlyticsLogger
import io.reactivex.rxjava3.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    fun logError(throwable: Throwable) {
        CrashlyticsLogger.logException(throwable, null)
    }

    override fun accept(t: Throwable) {
        logError(t)
    }
}
