/*
 * Shares one composable lambda that shows the localized are_you_sure string as plain text.
 */
package app.customfeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material.Text

object PresenterSingletons {
    val areYouSureContent: @Composable () -> Unit = {
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }
}
