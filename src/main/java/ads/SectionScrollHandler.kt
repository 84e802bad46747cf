/*
 * Base for a feed page backed by a RecyclerView that tracks scroll position, focus and
 * section-view logging. Subclasses supply the list, layout manager, root view and tracker.
 * onCreate registers that tracker in the shared SectionStateStore and starts subscriptions, which
 * onDestroy disposes. setLoadingState toggles focus, either entering or resuming tracking or
 * pausing it or logging a view. scrollToTop can leave an undo snackbar that the next idle feed
 * update dismisses.
 */
package ads

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import app.util.observeOnMainThread
import app.ads2.SectionStateStore
import app.ads2.dismissIfShown
import flipboard.gui.section.SectionTracker
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import rx.bindTo
import views.setFocusState

abstract class SectionScrollHandler(
    protected val boundSection: Section,
    protected val model: SectionStateStore,
    navFrom: String
) : FeedPageActions {
    /**
     * refreshFeed sets this to "background" and applyFocusChange replaces it with the model's key;
     * the current value goes into each enter and view log.
     */
    protected var navFrom: String = navFrom
        private set
    override fun getSection(): Section = boundSection
    protected abstract val layoutManager: LinearLayoutManager
    protected abstract val recyclerView: RecyclerView
    abstract fun getRootView(): View
    protected abstract val sectionState: SectionTracker
    override fun getViewState(): Bundle? = null
    /**
     * True when the list cannot scroll further up, that is, when it is already at the top.
     */
    override fun canUndo(): Boolean = !recyclerView.canScrollVertically(-1)
    override fun hasMore() = true
    protected var isFocused = false
        private set
    /**
     * Read from findFirstVisibleItemPosition after the first layout and on downward scrolls only; scrollToTop falls back to
     * it when findFirstCompletelyVisibleItemPosition gives NO_POSITION.
     */
    private var lastItemPosition = RecyclerView.NO_POSITION
    protected val lastPosition get() = lastItemPosition
    protected val subscriptions = mutableListOf<Disposable>()
    private var pendingSnackbar: Snackbar? = null

    override fun scrollToPosition(position: Int) {
        scrollToPositionSafely(position)
    }

    /**
     * The position read before scrolling goes to showUndoSnackbar, and any earlier snackbar is
     * dismissed first, so at most one is held.
     */
    override fun scrollToTop(showUndo: Boolean) {
        var position = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) {
            position = lastItemPosition
        }
        scrollToPositionSafely(0)
        pendingSnackbar?.dismissIfShown()
        pendingSnackbar = null
        if (showUndo) {
            pendingSnackbar = showUndoSnackbar(getRootView(), position)
        }
    }

    override fun setLoadingState(loading: Boolean, force: Boolean) {
        // A repeated value does nothing, so onActivated and applyFocusChange run once per change.
        if (isFocused == loading) return
        isFocused = loading
        getRootView().setFocusState(loading)
        if (isFocused) {
            onActivated()
        } else {
            applyFocusChange()
        }
    }

    override fun refreshFeed() {
        navFrom = "background"
    }

    fun removeOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    fun addOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    private fun scrollToPositionSafely(position: Int) {
        // For far targets, the list jumps to a position 10 short before the smooth scroll is posted.
        // Example: 25 jumps to 15; 0 after reaching item 40 jumps to 10; 5 only scrolls smoothly.
        if (position == 0 && lastItemPosition > 10) {
            recyclerView.scrollToPosition(10)
        } else if (position > 10) {
            recyclerView.scrollToPosition(position - 10)
        }
        recyclerView.post { recyclerView.smoothScrollToPosition(position) }
    }

    /**
     * Runs when focus is lost; a missing sectionEnabled entry counts as not enabled.
     */
    private fun applyFocusChange() {
        if (model.getSectionEnabled()[boundSection] == true) {
            // Pause the section's tracker and clear the flag
            model.getSectionViewStates()[boundSection]?.pause()
            model.getSectionEnabled()[boundSection] = false
        } else {
            // Log the section view and take the model's key as the next nav source
            model.getSectionViewStates()[boundSection]?.logSectionViewed(boundSection, navFrom)
            navFrom = model.getKey()
        }
    }

    protected open fun onActivated() {
        // A paused tracker is resumed rather than logged as a new entry; with no tracker
        // registered nothing happens.
        if (model.getSectionViewStates()[boundSection]?.isPaused == true) {
            model.getSectionViewStates()[boundSection]?.resume()
        } else {
            model.getSectionViewStates()[boundSection]?.logSectionEnter(boundSection, navFrom)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val recyclerView = recyclerView
        // If the list is already laid out the position is read now; otherwise a one-shot listener
        // reads it after the next layout and removes itself.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            lastItemPosition = layoutManager.findFirstVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    lastItemPosition = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isFocused) {
                    onSectionReady()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    lastItemPosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })
        // Registered before the subscriptions below, whose handlers look the tracker up in the
        // model.
        model.getSectionViewStates()[boundSection] = sectionState
        // The predicate compares each event's sectionId with the section's remoteId, and the
        // handler adds its timeSpent to the tracker's subActivitiesTime.
        subscriptions += SectionTracker.sharedCache.events()
            .bindTo(recyclerView)
            .filter { it.sectionId == boundSection.remoteId }
            .doOnNext { event ->
                model.getSectionViewStates()[boundSection]?.let { tracker -> tracker.subActivitiesTime += event.timeSpent }
            }
            .subscribe()
        // An Idle update of the section dismisses and drops the undo snackbar left by scrollToTop.
        subscriptions += boundSection.updates.events()
            .bindTo(getRootView())
            .filter { it is Section.FeedUpdate.Idle }
            .observeOnMainThread()
            .doOnNext {
                pendingSnackbar?.dismissIfShown()
                pendingSnackbar = null
            }
            .subscribe()
    }

    override fun onDestroy() {
        pendingSnackbar = null
        // Disposes each subscription added in onCreate.
        subscriptions.forEach { it.dispose() }
    }

    /** Called when scrolling stops while this page is focused. */
    abstract fun onSectionReady()
}
