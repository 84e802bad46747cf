package events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * A stream of events that each carry a type (K): post from any thread; everyone subscribed at
 * that moment receives the event.
 */
open class EventBus<E : EventBus.Event<K>, K> {
    private val subject = PublishSubject.create<E>().toSerialized()

    fun post(event: E) = subject.onNext(event)

    fun events(): Observable<E> = subject.hide()

    fun observe(): Observable<E> = events()

    fun observeEvents(): Observable<E> = events()

    val observable: Observable<E>
        get() = events()

    /** The events of one type. */
    fun events(type: K): Observable<E> = events().filter { it.type == type }

    /** An event of the bus, of one type. */
    abstract class Event<K>(val type: K)
}
