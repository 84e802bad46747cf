@file:JvmName("Bind")

package reactive

import io.reactivex.rxjava3.core.Observable
import rx.bindTo

/** This stream, stopped when [target] (a view, activity, fragment, lifecycle or signal) ends. */
fun <T : Any> Observable<T>.bind(target: Any?): Observable<T> = bindTo(target)
