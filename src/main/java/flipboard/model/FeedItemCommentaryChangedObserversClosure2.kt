/*
 * Each call creates a new, separate mutable list for weak references to commentary-changed
 * observers, presized for five entries.
 */
package flipboard.model

import java.lang.ref.WeakReference

internal object FeedItemCommentaryChangedObserversClosure2 : Function0<MutableList<WeakReference<FeedItem.CommentaryChangedObserver>>> {
    override fun invoke(): MutableList<WeakReference<FeedItem.CommentaryChangedObserver>> {
        return ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(INITIAL_CAPACITY)
    }

    /**
     * This is only a capacity hint, so the list can still grow past five.
     */
    private val INITIAL_CAPACITY: Int = 5
}
