/*
 * Shows a hint popover that fills its window, dims it, cuts a circular hole over an anchor view
 * and points a triangle arrow at that anchor. PopoverWindow runs the popup's lifecycle. show saves
 * and disables the anchor's long-click and tooltip, then registers for back presses and
 * activity-stop events. dismiss undoes those steps and calls the dismiss listener last. The inner
 * PopoverContainer is the full-window content view. Its onMeasure finds the anchor and picks which
 * side the content goes on, onLayout places the arrow and content there, dispatchDraw paints the
 * dimming, and onTouchEvent forwards anchor touches and decides which taps dismiss.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import app.ads2.SnackbarHelper
import app.ads2.activityOf
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import io.reactivex.rxjava3.functions.Consumer
import rx.bindTo
import app.util2.getColorById
import app.util2.resolveThemeColor
import app.util2.setTextOrHide
import app.util.ActivityTracker
import app.util.StringUtils
import app.util.getRelativeLocation
import app.util.getStatusBarHeight
import app.util.isEventInRect
import app.util.isEventInView
import app.util.observeOnMainThread
import app.util.AgentInfoHolder
import kotlin.math.min

/**
 * The primary constructor takes the hint and close texts as strings. A null closeText passes null
 * to setTextOrHide for the action view.
 */
class PopoverWindow(
    context: Context,
    anchorView: View,
    orientation: Orientation,
    isAnchorViewTouchable: Boolean = true,
    darkeningPaintColor: Int? = null,
    hintText: String,
    closeText: String? = null,
    useHintStyle: Boolean,
    onDismissListener: (() -> Unit)? = null,
    onAnchorClick: ((popupWindow: PopupWindow) -> Unit)? = null
) :
    PopupWindow(context), FlipboardActivity.OnBackPressedListener {
    /**
     * Gives the point the arrow and content are laid out around, and is the target of forwarded
     * touches when anchorTouchable is true.
     */
    private val anchorView: View
    private val container: PopoverContainer
    private val contentView: View
    private val orientation: Orientation
    /**
     * When true, the dimming gets a clear hole over the anchor, touches inside the anchor's bounds
     * reach the anchor, and the anchor's long-click and tooltip are switched off while the popover
     * is shown.
     */
    private val anchorTouchable: Boolean
    private val dismissListener: (() -> Unit)?
    private val anchorClickListener: ((popupWindow: PopupWindow) -> Unit)?
    private var savedLongClickable = false
    /**
     * Holds the anchor's tooltip from before show. It is only read and written on API 26 and up,
     * where View.tooltipText exists.
     */
    private var savedTooltipText: CharSequence? = null

    /**
     * If `true`, any click within the popover popup will automatically dismiss the popup.
     */
    var dismissOnContentTap: Boolean = false

    /**
     * Resolves the string resources with context.getString and delegates to the primary
     * constructor. A null closeText resource stays null.
     */
    constructor(
        context: Context,
        anchorView: View,
        orientation: Orientation,
        isAnchorViewTouchable: Boolean = true,
        darkeningPaintColor: Int? = null,
        @StringRes hintText: Int,
        @StringRes closeText: Int? = null,
        useHintStyle: Boolean,
        onDismissListener: (() -> Unit)? = null,
        onAnchorClick: ((popupWindow: PopupWindow) -> Unit)? = null
    ) : this(
        context, anchorView, orientation, isAnchorViewTouchable, darkeningPaintColor,
        context.getString(hintText), closeText?.let { context.getString(it) }, useHintStyle,
        onDismissListener, onAnchorClick
    ) {
    }

    init {
        this.anchorView = anchorView
        this.orientation = orientation
        this.anchorTouchable = isAnchorViewTouchable
        // The hint style and the plain style use different layouts and different arrow colours, so
        // the arrow matches the content background.
        if (useHintStyle) {
            contentView = View.inflate(context, R.layout.popover_content_hint, null)
        } else {
            contentView = View.inflate(context, R.layout.popover_content, null)
        }
        val arrowFillColor =
            if (useHintStyle) resolveThemeColor(context, R.attr.surfacePrimaryReverseWithEmphasis)
            else resolveThemeColor(context, R.attr.surfaceSecondary)

        container = PopoverContainer(context, contentView, arrowFillColor)
        // Without a darkening colour the container keeps its transparent fill, so only the hole
        // and arrow differ from the page behind.
        if (darkeningPaintColor != null) {
            container.setFillColor(darkeningPaintColor)
        }
        dismissListener = onDismissListener
        anchorClickListener = onAnchorClick
        savedLongClickable = true
        setAnimationStyle(R.style.FLPopover)
        @Suppress("DEPRECATION")
        setBackgroundDrawable(null)
        // MATCH_PARENT in both directions makes the container cover the whole window. That lets it
        // draw the dimming and see every touch, including those outside the content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(container)
        // PopoverContainer.onTouchEvent reads this flag to dismiss on taps outside the content.
        isOutsideTouchable = true

        val textView = contentView.findViewById<TextView>(R.id.popover_content_hint)
        textView.text = hintText

        val actionView = contentView.findViewById<TextView>(R.id.popover_content_action)
        setTextOrHide(actionView, closeText)
        // The action view always dismisses when clicked, even when setTextOrHide was given a null
        // closeText.
        actionView.setOnClickListener { dismiss() }
    }

    /**
     * Returns true only if the popover was showing, so a back press is consumed by a visible
     * popover and passed on otherwise.
     */
    override fun consumeBackPress(): Boolean {
        val showing = isShowing
        if (showing) {
            dismiss()
        }
        return showing
    }

    /**
     * Undoes each step of show in reverse. The dismiss listener runs last, after the popup is gone
     * and the back listener is removed.
     */
    override fun dismiss() {
        SnackbarHelper.log("PopoverWindow:dismiss")
        if (anchorTouchable) {
            anchorView.isLongClickable =
                savedLongClickable
            // tooltipText only exists from API 26, so older versions skip this step in both show
            // and dismiss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltipText
            }
        }
        isFocusable = false
        super.dismiss()
        val activity = AgentInfoHolder.unwrapContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.removeOnBackPressedListener(this)
        }
        dismissListener?.invoke()
    }

    /**
     * Does nothing if the anchor's activity is already finishing, because showing a popup for a
     * dying window is pointless.
     */
    fun show() {
        val activity = AgentInfoHolder.unwrapContext(anchorView.context)
        if (activity is Activity) {
            if (activity.isFinishing) {
                return
            }
        }
        SnackbarHelper.log("PopoverWindow:show")
        // The anchor's current long-click and tooltip are saved before being switched off, and
        // dismiss restores them.
        if (anchorTouchable) {
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // With NO_GRAVITY and a 0,0 offset the full-window popup sits at the window origin.
        // PopoverContainer then positions everything against the anchor itself.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        // Back presses on this activity now reach consumeBackPress until dismiss removes the
        // listener.
        if (activity is FlipboardActivity) {
            activity.addOnBackPressedListener(this)
        }
        // Activity events are observed on the main thread and tied to the container with bindTo. A
        // Stopped event dismisses the popover only if the container's activity is not finishing,
        // such as when the app goes to the background.
        ActivityTracker.instance.events.observeOnMainThread().bindTo(container)
            .doOnNext(object : Consumer<ActivityTracker.ActivityEvent> {
                override fun accept(message: ActivityTracker.ActivityEvent) {
                    if (message is ActivityTracker.ActivityEvent.Stopped &&
                        // Check if Activity that we were attached to is still alive.
                        activityOf(container).isFinishing == false
                    ) {
                        dismiss()
                    }
                }
            })
            .subscribe()
    }

    enum class Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Draws the dimming, holds the content and the arrow, and handles every touch on the popup
     * window.
     */
    private inner class PopoverContainer(
        context: Context,
        contentView: View,
        arrowFillColor: Int
    ) : FrameLayout(context) {
        private val content: View
        private val arrow: TriangleView
        /**
         * Holds the anchor's bounds in this container's coordinates. onMeasure sets it, and
         * onLayout, dispatchDraw and onTouchEvent read it.
         */
        private val anchorRect: Rect
        private val anchorLocation: IntArray
        private val fillPaint: Paint
        private val clearPaint: Paint
        private var fillColor: Int
        /**
         * Set in onMeasure and read in onLayout, so layout depends on a measure pass having run
         * first. When true, the content sits above the anchor.
         */
        private var arrowPointsDown = false
        private var arrowPointsRight = false
        /**
         * True while a gesture that began on the anchor is being forwarded to it. It ends on UP,
         * or on MOVE once the finger leaves the anchor.
         */
        private var forwardingTouch = false

        /**
         * Only the dimming paint changes. The arrow keeps the colour given in the constructor.
         */
        fun setFillColor(@ColorInt fillColor: Int) {
            fillPaint.color = fillColor
            this.fillColor = fillColor
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Fills the whole container with the dimming colour first. The CLEAR circle then
            // punches a hole centred on the anchor, with a diameter equal to the anchor's width.
            // Children are drawn last, on top.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
            if (anchorTouchable) {
                canvas.drawCircle(
                    anchorRect.exactCenterX(),
                    anchorRect.exactCenterY(),
                    anchorRect.width() / 2.toFloat(),
                    clearPaint
                )
            }
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            var arrowLeft: Int
            var arrowTop: Int
            var contentLeft: Int
            var contentTop: Int
            // In vertical mode the arrow and content are centred horizontally on the anchor, and
            // the content is bounded by 0 and the width left after it. For example, an anchor at
            // left 900 with width 100 and content 600 wide gives 900 + (100 − 600) / 2 = 650. In a
            // 1080-wide container the bounds are 0 and 480.
            if (orientation == Orientation.VERTICAL) {
                arrowLeft =
                    anchorRect.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                if (arrowPointsDown) {
                    arrowTop = anchorRect.top - arrow.measuredHeight
                } else {
                    arrowTop = anchorRect.bottom
                }
                contentLeft =
                    anchorRect.left + (anchorView.measuredWidth - content.measuredWidth) / 2
                contentLeft = StringUtils.clamp(contentLeft, 0, (right - left) - content.measuredWidth)
                // The arrow sits directly above or below the anchor, and the content sits beyond
                // the arrow, so the arrow's point touches the anchor edge.
                if (arrowPointsDown) {
                    contentTop =
                        anchorRect.top - content.measuredHeight - arrow.measuredHeight
                } else {
                    contentTop = anchorRect.bottom + arrow.measuredHeight
                }
            } else {
                // Horizontal mode mirrors vertical mode. The content goes left or right of the
                // anchor and is centred vertically, with its top bounded by 0 and the height left
                // after it.
                if (arrowPointsRight) {
                    arrowLeft = anchorRect.left - arrow.measuredWidth
                } else {
                    arrowLeft = anchorRect.right
                }
                arrowTop =
                    anchorRect.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                if (arrowPointsRight) {
                    contentLeft =
                        anchorRect.left - content.measuredWidth - arrow.measuredWidth
                } else {
                    contentLeft = anchorRect.right + arrow.measuredWidth
                }
                contentTop =
                    anchorRect.top + (anchorView.measuredHeight - content.measuredHeight) / 2
                contentTop = StringUtils.clamp(contentTop, 0, (bottom - top) - content.measuredHeight)
            }
            arrow.layout(
                arrowLeft,
                arrowTop,
                arrowLeft + arrow.measuredWidth,
                arrowTop + arrow.measuredHeight
            )
            content.layout(
                contentLeft,
                contentTop,
                contentLeft + content.measuredWidth,
                contentTop + content.measuredHeight
            )
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The arrow is measured with the container's own specs. Its size comes from
            // setTriangleSize in init.
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            // Locates the anchor relative to this container, so anchorRect is in the same
            // coordinates as layout, drawing and touch events.
            getRelativeLocation(anchorView, this, anchorLocation)
            anchorRect.set(
                anchorLocation[0],
                anchorLocation[1],
                anchorLocation[0] + anchorView.width,
                anchorLocation[1] + anchorView.height
            )

            val totalWidth = MeasureSpec.getSize(widthMeasureSpec)
            val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
            val contentWidth: Int
            val contentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // The content goes on the side away from the anchor's half of the container. For
                // example, with totalHeight 2000 and an anchor at top 1500 and height 100, the
                // centre 1550 ≥ 1000, so the arrow points down. With a 20 px arrow and a 60 px
                // status bar, the content gets at most 1500 − 20 − 60 = 1420 px.
                arrowPointsDown = anchorRect.top + anchorView.height / 2 >= totalHeight / 2
                if (arrowPointsDown) {
                    contentHeight = anchorRect.top - arrow.measuredHeight - getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    contentHeight = totalHeight - anchorRect.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // In vertical mode the width is capped by the popover_max_width dimension. In
                // horizontal mode the same dimension caps the height.
                contentWidth = min(
                    totalWidth,
                    resources.getDimensionPixelSize(R.dimen.popover_max_width)
                )
            } else {
                arrowPointsRight = anchorRect.left + anchorView.width / 2 >= totalWidth / 2
                if (arrowPointsRight) {
                    contentWidth = anchorRect.left - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentWidth = totalWidth - anchorRect.right - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                contentHeight = min(
                    totalHeight - getStatusBarHeight(context),
                    resources.getDimensionPixelSize(R.dimen.popover_max_width)
                )
            }
            // AT_MOST lets the content wrap its text but never exceed the space found between the
            // anchor and the container edge.
            content.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
            )
            // The container always takes the full size it was offered, matching the popup's
            // MATCH_PARENT window.
            setMeasuredDimension(totalWidth, totalHeight)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val enteredAnchorRect = isEventInRect(event, anchorRect)
            // Forwards a copy of each touch that begins inside the anchor's bounds to the anchor,
            // and turns a move out of the bounds into CANCEL. Each copy is recycled after use.
            if (anchorTouchable) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (enteredAnchorRect) {
                        forwardingTouch = true
                        val touchEvent = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(touchEvent)
                        touchEvent.recycle()
                    }

                    MotionEvent.ACTION_MOVE -> if (forwardingTouch && !enteredAnchorRect) {
                        forwardingTouch = false
                        val touchEvent = MotionEvent.obtain(event)
                        touchEvent.action = MotionEvent.ACTION_CANCEL
                        anchorView.onTouchEvent(touchEvent)
                        touchEvent.recycle()
                    }

                    MotionEvent.ACTION_UP -> if (forwardingTouch) {
                        forwardingTouch = false
                        val touchEvent = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(touchEvent)
                        touchEvent.recycle()
                    }
                }
            }

            // Every event inside the anchor's bounds is consumed. Only UP dismisses the popover,
            // and the anchor click callback runs after the dismiss.
            if (anchorTouchable && enteredAnchorRect) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    anchorClickListener?.invoke(this@PopoverWindow)
                }
                return true
            }

            // Touches on the content are consumed only when dismissOnContentTap is set, and only
            // UP dismisses. Otherwise they return false.
            if (isEventInView(event, content)) {
                if (dismissOnContentTap) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else {
                // Any touch outside the content and the anchor dismisses at once, on DOWN as well
                // as later actions.
                if (isOutsideTouchable) {
                    dismiss()
                    return true
                }
            }

            return false
        }

        init {
            this.content = contentView
            this.arrow = TriangleView(context)
            this.anchorRect = Rect()
            this.anchorLocation = IntArray(2)
            // The fill starts transparent, so nothing is dimmed unless setFillColor is called.
            this.fillColor = getColorById(context, android.R.color.transparent)
            val fillPaint = Paint()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = fillColor
            this.fillPaint = fillPaint
            val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            this.clearPaint = clearPaint

            // The content is added before the arrow, so FrameLayout draws the arrow on top of the
            // content where they overlap.
            addView(
                contentView,
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            arrow.setFillColor(arrowFillColor)
            arrow.setTriangleSize(
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base),
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height)
            )
            addView(arrow)
        }
    }
}
