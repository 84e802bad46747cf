/*
 * Holds reusable Compose slot lambdas, and each one renders a single localized string as Text. The
 * ones with a RowScope receiver fit button content slots and use the reading body style. The ones
 * without a receiver fit dialog title or text slots and keep the surrounding text style. Because
 * each is a stored val, every caller shares the same lambda instance instead of building a new
 * one.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import typography.TextStyles

object StatusItemComposables {
    /**
     * stringResource resolves the text at composition time, so the label follows the current
     * locale and configuration.
     */
    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.copy_button),
            style = TextStyles.ReadingStyles.bodyStyle,
        )
    }

    val flagInappropriateContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.flag_inappropriate),
            style = TextStyles.ReadingStyles.bodyStyle,
        )
    }

    val blockUserConfirmContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.block_user_confirm_button),
            style = TextStyles.ReadingStyles.bodyStyle,
        )
    }

    val hideConfirmContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.hide_confirm_button),
            style = TextStyles.ReadingStyles.bodyStyle,
        )
    }

    val moreButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.more_button),
            style = TextStyles.ReadingStyles.bodyStyle,
        )
    }

    /**
     * No style is passed here, so the text takes whatever style the enclosing dialog or
     * LocalTextStyle supplies.
     */
    val areYouSureContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.are_you_sure),
        )
    }

    val reportAuthorAlertContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.report_author_alert_message),
        )
    }

    val blockUserAlertContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.block_user_alert_message),
        )
    }

    val showLessMuteUserContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.show_less_mute_user),
        )
    }
}
