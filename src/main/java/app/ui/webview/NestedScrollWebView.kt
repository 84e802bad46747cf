/*
 * A WebView that shares vertical drags with a nested-scrolling parent. Each nested-scrolling
 * method forwards to one NestedScrollingChildHelper. onTouchEvent starts nested scrolling on down,
 * offers each move to the parent before and after the web view's own share, and stops on up,
 * cancel or any pointer change. Window offsets reported by the parent are applied to the events
 * the WebView sees and summed in totalScrollOffset until the gesture ends.
 */
package app.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * Implementation of a WebView which cooperates with Nested Scroll.
 */

open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyle), NestedScrollingChild {

    /**
     * Created on first use; it holds the nested-scrolling parent and the enabled flag for this
     * view.
     */
    private val childHelper by lazy { NestedScrollingChildHelper(this) }

    /**
     * Y of the last handled move in the view's own frame, corrected by how far the parent moved
     * the view.
     */
    private var lastMotionY = 0
    /**
     * Filled in by dispatch calls; index 1 is the vertical shift of this view in its window.
     */
    private val offsetInWindow = IntArray(2)
    /**
     * Index 1 receives how much of dy the parent used in a pre-scroll.
     */
    private val consumed = IntArray(2)
    /**
     * Sum of vertical window shifts since ACTION_DOWN, reset on each new down.
     */
    private var totalScrollOffset = 0

    init {
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled()
    }

    /**
     * Actions other than those listed below return false without reaching the WebView.
     */
    @Suppress("ReturnCount")
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventBeforeMove = event.y.toInt()
        var result = false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionY = eventBeforeMove
                totalScrollOffset = 0
                startNestedScroll(SCROLL_AXIS_VERTICAL)
                result = super.onTouchEvent(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // Works on a copy so the caller's event is not shifted; the copy is recycled once
                // the WebView has seen it.
                val copiedEvent = MotionEvent.obtain(event)
                // Positive when the finger moves up: a move from y 300 to 280 gives deltaY 20.
                var deltaY = lastMotionY - eventBeforeMove

                // The parent gets first claim on the move; whatever it consumes is taken off
                // deltaY.
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    deltaY -= consumed[1]
                    copiedEvent.offsetLocation(0f, offsetInWindow[1].toFloat())
                    totalScrollOffset += offsetInWindow[1]
                }

                lastMotionY = eventBeforeMove - offsetInWindow[1]

                val oldScrollY = scrollY
                // Only the top edge is clamped: with scrollY 10 and deltaY -25, max(0, -15) is 0,
                // so scrollYDelta is -10 and the remaining -15 goes to the parent as unconsumed.
                val scrollYDelta = maxOf(0, oldScrollY + deltaY) - oldScrollY
                val scrollYDeltaConsumed = deltaY - scrollYDelta

                if (dispatchNestedScroll(
                        0,
                        scrollYDelta,
                        0,
                        scrollYDeltaConsumed,
                        offsetInWindow
                    )
                ) {
                    lastMotionY -= offsetInWindow[1]
                    copiedEvent.offsetLocation(0f, offsetInWindow[1].toFloat())
                    totalScrollOffset += offsetInWindow[1]
                }

                // The WebView receives the shifted copy, so its own scrolling follows the finger
                // as the parent moves the view.
                result = super.onTouchEvent(copiedEvent)
                copiedEvent.recycle()
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_UP -> {
                // Pointer changes end nested scrolling too, so a second finger stops the shared
                // drag.
                stopNestedScroll()
                // Shifts the final event by the summed window offsets before the WebView handles
                // it.
                event.offsetLocation(0f, totalScrollOffset.toFloat())
                result = super.onTouchEvent(event)
            }
        }

        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.setNestedScrollingEnabled(enabled)
    }

    override fun startNestedScroll(@ViewCompat.ScrollAxis axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }
}
