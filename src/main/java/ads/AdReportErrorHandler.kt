/*
 * Logs any error from reporting an ad through ErrorLogger.
 */
package ads

import app.ads2.ErrorLogger
import io.reactivex.rxjava3.functions.Consumer
object AdReportErrorHandler: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        ErrorLogger.logException(error, "Error reporting ad")
    }
}
