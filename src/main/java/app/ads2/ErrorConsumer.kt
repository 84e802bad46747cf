package app.ads2

import ro.e_2

internal class ErrorConsumer(private val onError: ((Throwable) -> Unit)?) : e_2<Throwable> {
    override fun accept(t: Throwable) {
        reportError(t)
    }

    fun reportError(t: Throwable) {
        onError?.invoke(t)
    }
}
