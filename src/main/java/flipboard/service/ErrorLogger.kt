/*
 * Forwards every error it receives to CrashlyticsLogger.log, with no filtering.
 */
package flipboard.service

import app.ads2.CrashlyticsLogger
import io.reactivex.rxjava3.functions.Consumer
internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) = CrashlyticsLogger.log(it)
}
