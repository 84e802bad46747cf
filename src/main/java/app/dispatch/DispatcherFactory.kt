/*
 * Builds the thread-pool implementation through the companion, as
 * Dispatcher.createDispatcher(context).
 */
package app.dispatch

import android.content.Context

fun Dispatcher.DispatcherHolder.createDispatcher(context: Context): Dispatcher {
    return ThreadPoolDispatcher(context)
}
