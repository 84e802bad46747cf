@file:JvmName("DisposeIn")

package rxutil

import io.reactivex.rxjava3.core.Observable
import rx.bindTo

/** This stream, disposed when [target] (a view, activity, fragment or lifecycle) ends. */
fun <T : Any> Observable<T>.disposeIn(target: Any?): Observable<T> = bindTo(target)

/** Same as [disposeIn] (the name the community views use). */
fun <T : Any> Observable<T>.disposedBy(target: Any?): Observable<T> = bindTo(target)

/** Same as [disposeIn], for a view. */
fun <T : Any> Observable<T>.disposedByView(view: Any?): Observable<T> = bindTo(view)
