/*
 * A button layout that inflates an icon, a text label and a loading group, then measures and
 * places them itself. The constructor sets a default feedback color, inflates the layout and
 * applies the XML attributes. Those attributes set tints, icon size, text style and font, and
 * finally build the background. The plain background drawable is kept in a field, and a tinted,
 * ripple-wrapped copy is given to the base view. showLoading and hideLoading switch which children
 * are visible and whether the button can be clicked. Layout either centers the text across the
 * full width with the icon at the left edge, or centers icon and text together as one group.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util2.AndroidUtils
import app.util.ColorUtils
import flipboard.core.R
import flipboard.service.FlipboardManager

class IconButton(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
    private val iconImageView: ImageView by bindView(this, R.id.icon_button_icon)
    private val textView: TextView by bindView(this, R.id.icon_button_text)
    private val loadingViewGroup: View by bindView(this, R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar by bindView(this, R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView by bindView(this, R.id.icon_button_loading_text)
    /**
     * Unwrapped drawable; getBackground returns this rather than the tinted ripple copy that the
     * base view holds.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * 0 means no tint; the same applies to iconTintColor.
     */
    private var backgroundTintColor = 0
    private var iconTintColor = 0
    private var centerIconAndTextTogether = false
    private var touchFeedbackColor = 0
    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    override fun setBackground(cursorDrawable: Drawable?) {
        // Compared by identity, so setting the same instance again does not rebuild the
        // background.
        if (backgroundDrawable !== cursorDrawable) {
            backgroundDrawable = cursorDrawable
            updateBackground()
        }
    }

    fun setBackgroundTintColor(backgroundTintColor: Int) {
        if (this.backgroundTintColor != backgroundTintColor) {
            this.backgroundTintColor = backgroundTintColor
            updateBackground()
        }
    }

    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // A nonzero iconTintColor is applied to each new icon.
        if (iconTintColor != 0) {
            iconImageView.setColorFilter(ColorUtils.getTintFilter(iconTintColor))
        }
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(textResourceId: Int) {
        textView.setText(textResourceId)
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        // The loading spinner takes the same color as the text.
        AndroidUtils.tintDrawable(loadingIndicatorView.indeterminateDrawable, color)
    }

    fun hideLoading() {
        loadingViewGroup.visibility = GONE
        iconImageView.visibility = VISIBLE
        textView.visibility = VISIBLE
        isClickable = true
    }

    fun showLoading(text: CharSequence?) {
        isClickable = false
        iconImageView.visibility = GONE
        textView.visibility = GONE
        loadingViewGroup.visibility = VISIBLE
        AndroidUtils.setTextOrHide(loadingTextView, text)
    }

    private fun updateBackground() {
        var cursorDrawable = backgroundDrawable
        if (cursorDrawable == null) {
            super.setBackground(null)
            return
        }
        if (backgroundTintColor != 0) {
            // The tint is applied first, and the returned drawable is the one that gets wrapped in
            // the ripple.
            cursorDrawable = AndroidUtils.tintDrawable(cursorDrawable, backgroundTintColor)
        }
        super.setBackground(ColorUtils.withRippleEffect(cursorDrawable, touchFeedbackColor))
    }

    private fun applyAttributes(attrs: AttributeSet) {
        // Each default passed to getColor or getBoolean is the current field value, so attributes
        // left unset keep what the constructor set, or 0/false.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)
        backgroundTintColor = typedArray.getColor(R.styleable.IconButton_backgroundTint, backgroundTintColor)
        iconTintColor = typedArray.getColor(R.styleable.IconButton_iconTint, iconTintColor)
        touchFeedbackColor = typedArray.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
        centerIconAndTextTogether = typedArray.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
        // Drops the icon's outer left margin and the text's outer right margin.
        if (typedArray.getBoolean(R.styleable.IconButton_removeSidePadding, false)) {
            var lp = iconImageView.layoutParams as MarginLayoutParams
            lp.leftMargin = 0
            iconImageView.layoutParams = lp
            lp = textView.layoutParams as MarginLayoutParams
            lp.rightMargin = 0
            textView.layoutParams = lp
        }
        // Drawable padding becomes the icon's right margin; margin, width and height change only
        // when their attributes are given.
        var lp = iconImageView.layoutParams as MarginLayoutParams
        lp.rightMargin = typedArray.getDimensionPixelSize(R.styleable.IconButton_android_drawablePadding, lp.rightMargin)
        lp.width = typedArray.getDimensionPixelSize(R.styleable.IconButton_iconWidth, lp.width)
        lp.height = typedArray.getDimensionPixelSize(R.styleable.IconButton_iconHeight, lp.height)
        iconImageView.layoutParams = lp
        textView.isAllCaps = typedArray.getBoolean(R.styleable.IconButton_android_textAllCaps, false)
        // Runs after iconTintColor is read, so the XML icon gets the tint.
        setIcon(typedArray.getDrawable(R.styleable.IconButton_android_src))
        textView.text = typedArray.getString(R.styleable.IconButton_android_text)
        // In the layout editor the FlipboardManager font lookup is skipped; a missing fontweight
        // falls back to "normal".
        if (!isInEditMode) {
            textView.typeface = FlipboardManager.instance.getFontByName(typedArray.getString(R.styleable.IconButton_fontweight) ?: "normal")
        }
        val textColor = typedArray.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor)
        setTextColor(textColor)
        val textSize = typedArray.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The spinner is sized to the text: a 42.0 px text size gives a 42 x 42 spinner.
        val textSizeInt = textSize.toInt()
        loadingIndicatorView.layoutParams.width = textSizeInt
        loadingIndicatorView.layoutParams.height = textSizeInt
        typedArray.recycle()
        // Runs after recycle because every value it needs is already in fields.
        updateBackground()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureMarginChild(iconImageView, widthMeasureSpec, heightMeasureSpec)
        var measuredWidth = HELPER.outerWidth(iconImageView)
        // For example, an icon 40 px wide with its margins gives 80 px used in the uncentered
        // mode, so a 100 px text yields a content width of 180.
        val usedWidth = if (centerIconAndTextTogether) measuredWidth else measuredWidth * 2 // Reserve the icon's width on both sides of the centered text
        measureChildWithMargins(textView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureMarginChild(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)
        // While loading, only the loading group sets the width; otherwise it is the reserved icon
        // width plus the text width.
        measuredWidth = if (loadingViewGroup.visibility == VISIBLE) HELPER.outerWidth(loadingViewGroup) else usedWidth + HELPER.outerWidth(textView)
        measuredWidth += paddingLeft + paddingRight
        var measuredHeight = if (loadingViewGroup.visibility == VISIBLE) HELPER.outerHeight(loadingViewGroup) else Math.max(HELPER.outerHeight(iconImageView), HELPER.outerHeight(textView))
        measuredHeight += paddingTop + paddingBottom
        // resolveSize keeps the wanted size within the parent's measure spec.
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec))
    }

    protected override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        // width and height here hold the inner right and bottom edges, not sizes.
        val width = r - l - paddingRight
        val top = paddingTop
        val height = b - t - paddingBottom
        if (centerIconAndTextTogether) {
            // For example, r - l = 300 with 10 px side padding gives left 10 and width 290; an
            // icon of 40 plus text of 100 then starts at 10 + (290 - 10 - 140) / 2 = 80.
            var centeredLeft = left + (width - left - (HELPER.outerWidth(iconImageView) + HELPER.outerWidth(textView))) / 2
            // The value returned by layoutLeftEdge is added so the text starts after the icon.
            centeredLeft += HELPER.layoutLeftEdge(iconImageView, centeredLeft, top, height, Gravity.CENTER_VERTICAL)
            HELPER.layoutLeftEdge(textView, centeredLeft, top, height, Gravity.CENTER_VERTICAL)
        } else {
            HELPER.layoutLeftEdge(iconImageView, left, top, height, Gravity.CENTER_VERTICAL)
            HELPER.layoutCentered(textView, left, top, width, height)
        }
        // The loading group is placed centered whether or not it is visible.
        HELPER.layoutCentered(loadingViewGroup, left, top, width, height)
    }

    init {
        // Set before applyAttributes so that an XML touchFeedbackColor can replace it.
        touchFeedbackColor = AndroidUtils.getColorById(context, R.color.rich_item_white_pressed_color)
        // Must run before any bound child view is read, because the views come from this layout.
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        // Spinner is white by default; applyAttributes later re-tints it through setTextColor.
        AndroidUtils.tintDrawable(loadingIndicatorView.indeterminateDrawable, AndroidUtils.getColorById(context, R.color.white))
        applyAttributes(attrs)
    }
}
