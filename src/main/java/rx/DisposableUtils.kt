/*
 * Static forms of the bindTo extensions for Java callers. Each wraps the stream in LifecycleUtil's
 * transformer, which decides at run time how [target] ends.
 */
package rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The same bindings as [bindTo], written as calls taking the stream first. */
object DisposableUtils {
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, target: Any?): Observable<T> = observable.bindTo(target)

    @JvmStatic
    fun <T : Any> bindTo(single: Single<T>, target: Any?): Single<T> = single.bindTo(target)

    @JvmStatic
    fun bindTo(completable: Completable, target: Any?): Completable = completable.bindTo(target)

    /**
     * Identical to bindTo: the activity is just another target, and its end is picked by its type.
     */
    @JvmStatic
    fun <T : Any> bindToActivity(observable: Observable<T>, activity: Any?): Observable<T> = observable.bindTo(activity)

    @JvmStatic
    fun <T : Any> bindToView(observable: Observable<T>, view: Any?): Observable<T> = observable.bindTo(view)

    /** [completable], cancelled when [target] ends. */
    @JvmStatic
    fun disposableOf(completable: Completable, target: Any?): Completable = completable.bindTo(target)

    /**
     * Same as the Observable bindTo, under the disposableOf name.
     */
    @JvmStatic
    fun <T : Any> disposableOf(observable: Observable<T>, target: Any?): Observable<T> = observable.bindTo(target)
}
