/*
 * Overlays floater views on a FrameLayout above a RecyclerView and keeps each floater aligned with
 * the list row that shares its integer key. Row views and positions arrive through
 * ChildAttachListener, and every vertical scroll runs layoutFloater for each floater. Once its row
 * scrolls past the top, a floater that is still floating sticks in a band between offset and
 * offset minus its collapseDistance. A dismiss stops floating and animates the floater back to its
 * row. Touches passed to onTouchEvent reach the content view, and also the floater when the touch
 * starts on one.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import ui.setAccessibilityVisible
import app.util.AgentInfoHolder
import app.util.lerp
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

class FloaterManager(containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {
    private val container = containerFrameLayout
    private val context = container.context
    /**
     * The content view is the container's first child at construction, before any floater view is
     * added.
     */
    private val contentView = container.getChildAt(0)
    /**
     * Resolved on first use, so the layout manager only has to be set before the first layout; it
     * must be a LinearLayoutManager.
     */
    private val layoutManagerLazy = lazy { recyclerView.layoutManager as LinearLayoutManager }
    private val layoutManager: LinearLayoutManager
        get() = layoutManagerLazy.value
    private val shadowElevation = context.resources.getDimension(R.dimen.elevation_shadow_height)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()

    /**
     * Upper translation limit for floating floaters; the lower limit is offset minus
     * collapseDistance.
     */
    var offset = 0f
    var onAnimationEnd: () -> Unit = {}

    internal val floaters = mutableMapOf<Int, FloaterInfo>()
    /**
     * Unknown keys are ignored. Otherwise floating ends and the view slides to its target over 300
     * ms.
     */
    private val dismissListener = object : IntSelectionListener {
        override fun onValueSelected(key: Int) {
            val info = floaters[key] ?: return
            val floater = info.floater
            val view = floater.view
            val startOffset = info.offset
            info.floating = false
            view.animate()
                    .setDuration(300)
                    .translationY((info.targetY - view.top).toFloat())
                    .setUpdateListener { animateFloater(info, startOffset, floater, it) }
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.elevation = 0f
                            // Hidden only when the view ends wholly above the band. For example,
                            // height 120 and offset 0 hide it at translationY -120 or less.
                            if (view.translationY <= -view.height + offset) {
                                view.setAccessibilityVisible(false)
                                view.visibility = View.INVISIBLE
                            }
                            onAnimationEnd.invoke()
                        }
                    })
                    .start()
        }

        private fun animateFloater(info: FloaterInfo, startOffset: Float, floater: Floater<out View>, animator: ValueAnimator) {
            // Decays linearly to zero; a start of -40 gives -20 halfway.
            info.offset = startOffset * (1f - animator.animatedFraction)
            floater.onSlide(info.offset)
        }
    }

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy != 0) {
                    floaters.values.forEach { layoutFloater(it) }
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(ChildAttachListener(recyclerView, this))
    }

    fun addFloater(floater: Floater<out View>, key: Int) {
        // One floater per key; any earlier view is removed from the container first.
        floaters[key]?.let { removeFloater(key) }
        val info = FloaterInfo(floater)
        floaters[key] = info
        container.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        // Until the attach listener supplies a position, this hides the view.
        layoutFloater(info)
    }

    private fun cancelTouch(view: View, event: MotionEvent) {
        // A copy is cancelled so the original event stays usable.
        val cancelEvent = MotionEvent.obtain(event)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

    private fun forwardTouch(view: View, event: MotionEvent): Boolean {
        // Moves the event into the view's coordinates, including translation, and restores it
        // afterwards for the next dispatch.
        event.offsetLocation(-view.x, -view.y)
        val handled = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return handled
    }

    private fun hitTest(view: View?, touchX: Int, touchY: Int): Boolean {
        return view != null
                && view.visibility == View.VISIBLE
                && view.getHitRect(hitRect).run { hitRect.contains(touchX, touchY) }
    }

    private fun layoutFloater(info: FloaterInfo) {
        val floater = info.floater
        val view = floater.view
        val position = info.position
        // restY keeps the row's last top, so a detached row still has a resting place.
        info.itemView?.let { info.restY = it.top }
        // A floating floater stays shown above the first visible row so it can stick at the top.
        if (position != RecyclerView.NO_POSITION && position <= layoutManager.findLastVisibleItemPosition() && (position >= layoutManager.findFirstVisibleItemPosition() || info.floating)) {
            val maxOffset = offset
            val minOffset = maxOffset - floater.collapseDistance
            val targetTranslation = (info.targetY - view.top).toFloat()
            view.translationY = when {
                // With offset 0 and collapseDistance 100, a row scrolled off the top stops at
                // -100.
                info.floating -> targetTranslation.coerceAtLeast(minOffset)
                else -> targetTranslation
            }
            if (info.floating) {
                info.offset = lerp(view.translationY.coerceAtMost(maxOffset), maxOffset, minOffset)
                floater.onSlide(info.offset)
            }
            // Shadow only while pinned at the lowest allowed translation.
            view.elevation = if (info.floating && view.translationY == minOffset) shadowElevation else 0f
            view.setAccessibilityVisible(contentVisible)
            info.visible = true
            view.visibility = View.VISIBLE
            return
        }
        view.setAccessibilityVisible(false)
        info.visible = false
        view.visibility = View.INVISIBLE
    }

    private var contentVisible = false
    private var dragging = false
    private var downY = 0
    private var downView: View? = null

    // A touch that starts on a floater goes to it as well; a tap on a floater cancels the
    // touch in the content view, a drag past the touch slop cancels it in the floater.
    fun onTouchEvent(ev: MotionEvent): Boolean {
        val touchX = ev.x.roundToInt()
        val touchY = ev.y.roundToInt()
        val hitView = floaters.firstNotNullOfOrNull {
            if (hitTest(it.value.floater.view, touchX, touchY)) it else null
        }?.value?.floater?.view
        // The floater hit on ACTION_DOWN keeps the whole gesture; later events do not re-test.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downView = hitView
        val view = downView
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stays true only while a touch begun on a floater has not moved past the slop.
                dragging = view != null
                if (dragging) {
                    downY = touchY
                    view?.let { forwardTouch(it, ev) }
                }
                return forwardTouch(contentView, ev)
            }
            MotionEvent.ACTION_UP -> {
                // A tap that ends on the same floater completes there, and the content view's
                // touch is cancelled.
                return if (dragging && hitTest(view, touchX, touchY)) {
                    view?.let { forwardTouch(it, ev) }
                    cancelTouch(contentView, ev)
                    true
                } else {
                    if (dragging) view?.let { cancelTouch(it, ev) }
                    forwardTouch(contentView, ev)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Only vertical travel counts: with downY 100 and slop 8, a move to 108 gives up
                // the floater.
                if (dragging && (touchY - downY).absoluteValue >= touchSlop) {
                    dragging = false
                    view?.let { cancelTouch(it, ev) }
                }
                return forwardTouch(contentView, ev)
            }
            else -> return forwardTouch(contentView, ev)
        }
    }

    fun setContentVisible(visible: Boolean) {
        floaters.forEach {
            val info = it.value
            // Accessible only when content is visible and the last layout showed the floater.
            info.floater.view.setAccessibilityVisible(visible && info.visible)
        }
        contentVisible = visible
    }

    fun removeAll() {
        // Keys are copied because removeFloater changes the map.
        floaters.toMap().keys.forEach { removeFloater(it) }
    }

    fun removeFloater(key: Int) {
        floaters[key]?.let {
            val floater = it.floater
            // Cleared so a later dismiss cannot reach dismissListener.
            floater.setOnFloaterDismissListener(null)

            val view = floater.view
            view.setAccessibilityVisible(false)
            container.removeView(view)
        }
        floaters.remove(key)
    }

    /**
     * floating starts true, so new floaters stick until dismissed.
     */
    internal inner class FloaterInfo(val floater: Floater<out View>) {
        var offset = 0f
        var itemView: View? = null
        var position = RecyclerView.NO_POSITION
        var floating = true
        var visible = false
        var restY = 0

        // Items scrolled out above or below the visible range are moved off screen.
        val targetY: Int
            get() = when {
                position < layoutManager.findFirstVisibleItemPosition() -> -AgentInfoHolder.offscreenOffset()
                position > layoutManager.findLastVisibleItemPosition() -> AgentInfoHolder.offscreenOffset()
                else -> restY
            }
    }
}
