package concurrency

import android.util.Log
import java.util.concurrent.RejectedExecutionException

/** Runs [block], which hands work to an executor; work offered after the executor shut down is dropped. */
inline fun runGuarded(block: () -> Unit) {
    try {
        block()
    } catch (e: RejectedExecutionException) {
        Log.w("runGuarded", "Executor no longer accepts work", e)
    }
}
