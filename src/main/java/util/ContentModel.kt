package util

import toolbox.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A model that observers can watch: [notify] tells each registered [Observer] what changed.
 * T is the model's own type, M the kind of change and O its detail.
 */
abstract class ContentModel<T, M, O> {
    @Transient
    private val observers = CopyOnWriteArrayList<Observer<T, M, O>>()

    fun addObserver(observer: Observer<T, M, O>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: Observer<T, M, O>) {
        observers.remove(observer)
    }

    fun hasObservers(): Boolean = observers.isNotEmpty()

    fun observerCount(): Int = observers.size

    @Suppress("UNCHECKED_CAST")
    fun notify(what: M, arg: O?) {
        for (observer in observers) {
            observer.onChanged(this as T, what, arg)
        }
    }
}
