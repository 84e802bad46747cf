/*
 * Error consumer that only prints the throwable's stack trace.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
