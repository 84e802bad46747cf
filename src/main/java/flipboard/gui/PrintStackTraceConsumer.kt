package flipboard.gui

import ro.e_2

internal object PrintStackTraceConsumer : e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
