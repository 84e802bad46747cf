package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A thread-safe event stream: values posted from any thread go to everyone subscribed at that
 * moment. It is itself the Observable of its events.
 */
class ConflatedState<T : Any> : Observable<T>() {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    /** Sends [value] to the current subscribers. */
    fun post(value: T) = subject.onNext(value)

    fun emit(value: T) = post(value)

    fun push(value: T) = post(value)

    fun publish(value: T) = post(value)

    fun offer(value: T) = post(value)

    fun set(value: T) = post(value)

    fun onNext(value: T) = post(value)

    /** The stream of posted values. */
    fun observe(): Observable<T> = subject.hide()

    fun events(): Observable<T> = observe()

    fun asObservable(): Observable<T> = observe()

    val observable: Observable<T>
        get() = observe()

    fun hasObservers(): Boolean = subject.hasObservers()

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
