@file:JvmName("DisposeIn")

package rxutil

import io.reactivex.rxjava3.core.Observable
import rx.bindTo

/** This stream, disposed when [target] (a view, activity, fragment or lifecycle) ends. */
fun <T : Any> Observable<T>.disposeIn(target: Any?): Observable<T> = bindTo(target)
