/*
 * Runs each emitted no-argument function immediately, on the thread that delivers it.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
internal object ActionInvokerConsumer : Consumer<() -> Unit> {
    override fun accept(it: () -> Unit) {
        it.invoke()
    }
}
