/*
 * Declares running blocks on main, pooled or serial threads, plus teardown.
 */
package app.dispatch

interface Dispatcher {
    fun postToMain(block: () -> Unit)

    fun runOnIo(block: () -> Unit)

    fun runSerially(block: () -> Unit)

    fun dispose()

    companion object DispatcherHolder
}
