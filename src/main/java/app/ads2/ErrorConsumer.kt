/*
 * Rx error consumer that forwards each throwable to the optional handler; with a null handler the
 * error is dropped.
 */
package app.ads2

import io.reactivex.rxjava3.functions.Consumer
internal class ErrorConsumer(private val onError: ((Throwable) -> Unit)?) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        reportError(t)
    }

    fun reportError(t: Throwable) {
        onError?.invoke(t)
    }
}
