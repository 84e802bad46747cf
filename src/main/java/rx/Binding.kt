@file:JvmName("Binding")

package rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/*
 * Binding streams to a view, activity, fragment or lifecycle: the stream stops when the target
 * ends (see [LifecycleUtil.bindTo]), so it never outlives the screen it updates.
 */

fun <T : Any> Observable<T>.bindTo(target: Any?): Observable<T> = compose(LifecycleUtil.bindToLifecycle(target))

fun <T : Any> Single<T>.bindTo(target: Any?): Single<T> = compose(LifecycleUtil.bindToLifecycle(target))

fun <T : Any> Maybe<T>.bindTo(target: Any?): Maybe<T> = compose(LifecycleUtil.bindToLifecycle(target))

fun Completable.bindTo(target: Any?): Completable = compose(LifecycleUtil.bindToLifecycle<Any>(target))

fun <T : Any> Observable<T>.bindToActivity(activity: Any?): Observable<T> = bindTo(activity)

fun <T : Any> Observable<T>.bindToView(view: Any?): Observable<T> = bindTo(view)
