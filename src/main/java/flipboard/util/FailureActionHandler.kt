/*
 * Lets an RxJava error consumer run a no-argument callback, whatever Throwable arrived.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer

class FailureActionHandler(private val callback: () -> Unit) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        callback.invoke()
    }

}
