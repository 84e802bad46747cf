package toolbox

import util.ContentModel

/** A [ContentModel] that also keeps the last status it announced, for callbacks that ask later. */
abstract class StatefulSession<T, M, O> : ContentModel<T, M, O>() {
    /** The status last announced through [notifyStatus]. */
    @Volatile
    var lastStatus: M? = null
        private set

    /** Records the status and tells every observer. */
    protected fun notifyStatus(status: M, arg: O?) {
        lastStatus = status
        notify(status, arg)
    }

    /** Tells [callback] the current status at once when the session has announced one already. */
    protected fun runIfReady(callback: SessionCallback<T, M, O>) = invokeCallback(callback)

    /** Tells one callback the current status. */
    @Suppress("UNCHECKED_CAST")
    protected fun invokeCallback(callback: SessionCallback<T, M, O>) {
        val status = lastStatus ?: return
        callback.onChanged(this as T, status, null)
    }
}
