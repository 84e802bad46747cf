package flipboard.service

import ro.e_2

internal object RunnableConsumer : e_2<Runnable> {
    override fun accept(it: Runnable) {
        it.run()
    }
}
