/*
 * Logs an error to CrashlyticsLogger only when it is a TimeoutException. Every other error is
 * ignored here.
 */
package flipboard.service

import app.ads2.CrashlyticsLogger
import java.util.concurrent.TimeoutException
import io.reactivex.rxjava3.functions.Consumer
internal object TimeoutErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (t is TimeoutException) {
            CrashlyticsLogger.log(t)
        }
    }
}
