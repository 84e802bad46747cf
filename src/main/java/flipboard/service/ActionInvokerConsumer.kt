package flipboard.service

import ro.e_2

internal object ActionInvokerConsumer : e_2<() -> Unit> {
    override fun accept(it: () -> Unit) {
        it.invoke()
    }
}
