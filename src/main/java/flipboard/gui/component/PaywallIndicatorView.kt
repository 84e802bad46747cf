/*
 * Shows a compact lock label marking paywalled content and explains it through a popover hint.
 * Assigning useSmallVariant applies the lock icon with matching icon and text sizes, and
 * setOverlay switches text, icon tint and background between fixed overlay colors and theme
 * colors. A hint opens either from a tap, which also logs a usage event, or from showHintIfNeeded.
 * Both routes clear the same auto-show preference, so once any hint has appeared the automatic one
 * is skipped while that flag stays false.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.PopoverWindow.Orientation
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType

/**
 * View to indicate that the item is behind a paywall.
 */
class PaywallIndicatorView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * Each dimension is read from resources on first use and then cached; the icon sizes are whole
     * pixels for drawable bounds, the text sizes are float pixels.
     */
    private val iconSizeRegular by lazy {
        this.context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size)
    }
    private val iconSizeSmall by lazy {
        this.context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size_small)
    }
    private val textSizeRegular by lazy {
        this.context.resources.getDimension(R.dimen.paywall_indicator_text_size)
    }
    private val textSizeSmall by lazy {
        this.context.resources.getDimension(R.dimen.paywall_indicator_text_size_small)
    }

    private var overlay = false

    init {
        // Any tap on the label opens the hint as user-initiated, so it is dismissable by touch and
        // gets logged.
        setOnClickListener(::onClickDismiss)
    }

    /**
     * Whether to use the smaller icon and text sizes.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value

            // A fresh drawable is loaded on each assignment. The initial false value never runs
            // this setter, so no lock icon is shown until a caller assigns the property.
            val lockIcon = AndroidUtils.getDrawableOrThrow(
                context,
                R.drawable.ic_paywall_lock
            )

            val iconSize = if (value) iconSizeSmall else iconSizeRegular
            // setCompoundDrawablesRelative uses the drawable's existing bounds, so they are set
            // explicitly to a square, e.g. iconSizeSmall by iconSizeSmall when value is true.
            lockIcon.setBounds(
                0,
                0,
                iconSize,
                iconSize
            )

            setCompoundDrawablesRelative(
                lockIcon,
                null,
                null,
                null
            )

            // getDimension already returns pixels, so the unit is PX; the default SP unit would
            // scale the size a second time.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (value) {
                    textSizeSmall
                } else {
                    textSizeRegular
                }
            )
        }

    private fun onClickDismiss(v: View) {
        showHint(false)
    }

    private fun showHint(isAutoShow: Boolean) {
        // Cleared on every hint, tapped or automatic, so later showHintIfNeeded calls do nothing
        // while it stays false.
        SettingsPrefs.settingsPrefs.edit()
            .putBoolean("pref_key_auto_show_paywall_indicator_hint", false)
            .apply()

        val popover =
            PopoverWindow(
                context,
                this,
                Orientation.VERTICAL,
                false,
                null,
                R.string.paywall_indicator_button_hint_text,
                R.string.hint_dismiss,
                isAutoShow
            )
        // An auto-shown hint is not dismissed by tapping its content or outside it; a hint opened
        // by tapping is dismissed by either.
        popover.dismissOnContentTap = !isAutoShow
        popover.isOutsideTouchable = !isAutoShow
        popover.show()

        // Only hints the user opened by tapping are recorded, as a tap_action event of type
        // paywall_indicator.
        if (!isAutoShow) {
            val event = UsageEvent.create(
                EventAction.tap_action,
                EventCategory.general
            )
            event.set(
                UsageEvent.CommonEventData.type,
                EventDataType.paywall_indicator
            )
            event.submit()
        }
    }

    fun setOverlay(value: Boolean) {
        overlay = value

        // Overlay mode uses fixed white text on a dark gray background; otherwise both colors are
        // resolved from the current theme.
        val textColor = if (value) {
            AndroidUtils.getColorById(context, R.color.white)
        } else {
            AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        }

        setTextColor(textColor)
        // The lock icon is tinted with the text color so icon and text always change together.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))

        val bgColor = if (value) {
            AndroidUtils.getColorById(context, R.color.gray_dark)
        } else {
            AndroidUtils.resolveThemeColor(context, R.attr.surfaceTertiary)
        }

        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(bgColor))
    }

    fun showHintIfNeeded() {
        // The preference defaults to true, so the first call on a visible view shows the hint; a
        // view that is not visible never triggers it.
        if (visibility == VISIBLE &&
            SettingsPrefs.settingsPrefs.getBoolean(
                "pref_key_auto_show_paywall_indicator_hint",
                true
            )
        ) {
            showHint(true)
        }
    }

    companion object PaywallIndicatorCompanion
}
