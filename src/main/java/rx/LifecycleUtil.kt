package rx

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxbinding4.view.detaches
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.CompletableTransformer
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.core.SingleTransformer
import java.util.concurrent.CancellationException

/**
 * Ties streams to the life of a view, activity or fragment: a bound stream stops (is disposed)
 * when the view is detached from its window or the lifecycle owner is destroyed.
 */
object LifecycleUtil {

    /**
     * Emits once when [target] ends: a View detaching, a LifecycleOwner or Lifecycle reaching
     * DESTROYED, or an Observable emitting. Targets of other kinds never end.
     */
    @JvmStatic
    fun bindTo(target: Any?): Observable<Unit> = when (target) {
        is Observable<*> -> target.take(1).map { }
        is View -> target.detaches().take(1).subscribeOn(AndroidSchedulers.mainThread())
        is LifecycleOwner -> destroyed(target.lifecycle)
        is Lifecycle -> destroyed(target)
        else -> Observable.never()
    }

    private fun destroyed(lifecycle: Lifecycle): Observable<Unit> = Observable.create<Unit> { emitter ->
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            emitter.onComplete()
            return@create
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                emitter.onNext(Unit)
                emitter.onComplete()
            }
        }
        lifecycle.addObserver(observer)
        emitter.setCancellable { AndroidSchedulers.mainThread().scheduleDirect { lifecycle.removeObserver(observer) } }
    }.subscribeOn(AndroidSchedulers.mainThread()).take(1)

    /** A transformer that stops the stream when [target] ends (see [bindTo]). */
    @JvmStatic
    fun <T : Any> bindToLifecycle(target: Any?): LifecycleTransformer<T> = LifecycleTransformer(bindTo(target))

    @JvmStatic
    fun <T : Any> bindLifecycle(target: Any?): LifecycleTransformer<T> = bindToLifecycle(target)

    @JvmStatic
    fun <T : Any> untilDestroyed(target: Any?): LifecycleTransformer<T> = bindToLifecycle(target)

    @JvmStatic
    fun <T : Any> untilDetached(view: View): LifecycleTransformer<T> = bindToLifecycle(view)

    @JvmStatic
    fun <T : Any> bindToView(view: View): LifecycleTransformer<T> = bindToLifecycle(view)

    /** Applies to every kind of stream: it completes (or, for Single/Completable, cancels) the stream once [stop] emits. */
    class LifecycleTransformer<T : Any>(private val stop: Observable<Unit>) :
        ObservableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {

        override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.takeUntil(stop)

        override fun apply(upstream: Single<T>): SingleSource<T> =
            upstream.takeUntil(stop.firstOrError().flatMapCompletable { Completable.error(CancellationException()) })

        override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(stop.firstElement())

        override fun apply(upstream: Completable): CompletableSource =
            Completable.ambArray(upstream, stop.flatMapCompletable { Completable.complete() })
    }
}
