package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import app.ui.theme.FLDarkTheme

/**
 * Composable view that displays core interaction buttons (like, comment, flip, share).
 */
class CoreActionsBar @kotlin.jvm.JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {

    /**
     * The current action states.
     */
    val coreActionStates by mutableStateOf(ActionStates())

    /**
     * Whether all action buttons are centered within the bar; false for default spacing.
     */
    var centerAllActions by mutableStateOf(false)

    /**
     * Whether the bar is always drawn in dark mode.
     */
    var backgroundAlwaysDark by mutableStateOf(false)

    /**
     * The callback for core action button clicks; it receives the ActionType and isLongPress flag.
     */
    var onCoreActionClick: ((ActionType, isLongClick: kotlin.Boolean) -> Unit)? = null

    @androidx.compose.runtime.Composable
    override fun Content() {
        FLDarkTheme {

            CoreActionsBar(
                coreActionStates = coreActionStates,
                backgroundAlwaysDark = backgroundAlwaysDark,
                isDark = backgroundAlwaysDark,
                onActionClick = onCoreActionClick
            )
        }

    }

}
