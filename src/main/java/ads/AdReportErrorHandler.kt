/*
 * Logs any error from reporting an ad through ErrorLogger.
 */
package ads

import app.ads2.ErrorLogger
import ro.e_2

object AdReportErrorHandler: e_2<Throwable> {
    override fun accept(it: Throwable) {
        ErrorLogger.logException(it, "Error reporting ad")
    }
}
