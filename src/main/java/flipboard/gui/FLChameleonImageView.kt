/*
 * Tints its drawable with a color filter chosen from its pressed and checked state, and implements
 * Checkable. Colors come from XML attributes or from the setters, each of which ends in
 * updateColors. Without a default color, updateColors clears all tinting. In single-state mode it
 * applies one fixed tint. Otherwise it builds a ColorStateList, and drawableStateChanged turns the
 * list's color for the current state into the filter; onCreateDrawableState adds the checked state
 * so the list can match it.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView

import app.util2.AndroidUtils
import app.util.ColorUtils

open class FLChameleonImageView : ImageView, Checkable {
    private var colorStateList: ColorStateList? = null

    private var hasDefaultColor: Boolean = false
    private var hasPressedColor: Boolean = false
    private var hasCheckedPressedColor: Boolean = false
    private var singleState: Boolean = false
    private var checked: Boolean = false
    /**
     * Fallback colors, used until attributes or setters supply others.
     */
    private var defaultColor: Int = -0x777778
    private var pressedColor: Int = -0xbbbbbc
    private var checkedColor: Int = -0x777778
    private var checkedPressedColor: Int = -0xbbbbbc

    constructor(context: Context) : super(context) {
        this.updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        this.updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.readAttributes(context, attrs)
        this.updateColors()
    }

    private fun updateColors() {
        if (!this.hasDefaultColor) {
            this.resetColors()
        } else if (this.singleState) {
            this.colorFilter = ColorUtils.getTintFilter(this.defaultColor)
        } else {
            if (!this.hasPressedColor) {
                // A pressed color that was never given explicitly is derived from the default
                // color with ColorUtils.scaleAlpha at 0.67.
                this.pressedColor = ColorUtils.scaleAlpha(this.defaultColor, 0.67f)
                // Setting the flag keeps the derived value on later calls until a setter clears
                // the flag again.
                this.hasPressedColor = true
            }

            if (!this.hasCheckedPressedColor) {
                this.checkedPressedColor = ColorUtils.scaleAlpha(this.checkedColor, 0.67f)
                this.hasCheckedPressedColor = true
            }

            // ColorStateList uses the first entry that matches, so checked plus pressed must come
            // before checked or pressed alone; the empty set matches every state and so goes last.
            val stateSet = arrayOf(
                intArrayOf(
                    android.R.attr.state_checked,
                    android.R.attr.state_pressed
                ), intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_pressed), intArrayOf()
            )
            val colors = intArrayOf(
                this.checkedPressedColor,
                this.checkedColor,
                this.pressedColor,
                this.defaultColor
            )
            this.colorStateList = ColorStateList(stateSet, colors)
            // Triggers drawableStateChanged, so the new list is applied at once rather than on the
            // next state change.
            refreshDrawableState()
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.FLChameleonImageView,
                0,
                0
            )
            this.singleState =
                typedArray.getBoolean(R.styleable.FLChameleonImageView_singleState, false)
            // hasDefaultColor is set only when the attribute is present; without it, updateColors
            // resets all tinting.
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                this.defaultColor = typedArray.getColor(
                    R.styleable.FLChameleonImageView_defaultColor,
                    this.defaultColor
                )
                this.hasDefaultColor = true
            }

            if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                this.pressedColor = typedArray.getColor(
                    R.styleable.FLChameleonImageView_pressedColor,
                    this.pressedColor
                )
                this.hasPressedColor = true
            }

            // Read after defaultColor, so a missing checkedColor falls back to the default color
            // from XML; unlike the others, it has no flag.
            this.checkedColor =
                typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, this.defaultColor)
            if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                this.checkedPressedColor = typedArray.getColor(
                    R.styleable.FLChameleonImageView_checkedPressedColor,
                    this.checkedPressedColor
                )
                this.hasCheckedPressedColor = true
            }

            // The TypedArray is recycled once all attributes have been read.
            typedArray.recycle()
        }
    }

    /**
     * Clears the flags and the filter but keeps the stored colors, so a later setter can tint
     * again.
     */
    fun resetColors() {
        this.colorStateList = null
        this.hasDefaultColor = false
        this.hasPressedColor = false
        this.hasCheckedPressedColor = false
        this.clearColorFilter()
    }

    /**
     * The checked states mirror the default and pressed colors given here.
     */
    fun setDefaultAndPressedColor(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        this.hasDefaultColor = true
        this.checkedColor = this.defaultColor
        this.pressedColor = pressedColor
        this.hasPressedColor = true
        this.checkedPressedColor = pressedColor
        this.hasCheckedPressedColor = true
        this.updateColors()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val stateList = this.colorStateList
        // In single-state mode the fixed filter set by updateColors stays in place; with no list,
        // nothing is tinted.
        if (!this.singleState && stateList != null) {
            this.colorFilter =
                ColorUtils.getTintFilter(stateList.getColorForState(getDrawableState(), this.defaultColor))
        }
    }

    /**
     * Clears both pressed flags, so updateColors derives fresh pressed colors from the new default
     * and checked colors.
     */
    fun setDefaultAndCheckedColor(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        this.hasDefaultColor = true
        this.checkedColor = checkedColor
        this.hasPressedColor = false
        this.hasCheckedPressedColor = false
        this.updateColors()
    }

    override fun isChecked(): Boolean {
        return this.checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot, so CHECKED_STATE_SET can be merged into the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (this.isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }

        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Leads to onCreateDrawableState and drawableStateChanged, so the tint follows the new
        // checked value.
        this.refreshDrawableState()
    }

    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        this.hasDefaultColor = true
        this.checkedColor = this.defaultColor
        // Pressed colors derived from an earlier default are discarded and recomputed from this
        // one.
        this.hasPressedColor = false
        this.hasCheckedPressedColor = false
        this.updateColors()
    }

    fun setDefaultColorResource(colorId: Int) {
        val ctx = this.context
        this.setDefaultColor(AndroidUtils.getColorById(ctx, colorId))
    }

    override fun toggle() {
        // Assigning isChecked goes through setChecked, which refreshes the drawable state.
        this.isChecked = !this.checked
    }

    companion object {
        private val CHECKED_STATE_SET: IntArray = intArrayOf(android.R.attr.state_checked)
    }
}
