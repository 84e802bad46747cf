/*
 * RxJava error consumer that forwards any Throwable to FlipLog's error loggers.
 */
package flipboard.gui.board

import flipboard.util.FlipLog
import io.reactivex.rxjava3.functions.Consumer
object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        logError(error)
    }

    fun logError(error: Throwable) {
        FlipLog.loggers.error(error)
    }
}
