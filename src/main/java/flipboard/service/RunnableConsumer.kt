/*
 * Consumer that runs each Runnable right away, on the thread that delivers it.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
internal object RunnableConsumer : Consumer<Runnable> {
    override fun accept(it: Runnable) {
        it.run()
    }
}
