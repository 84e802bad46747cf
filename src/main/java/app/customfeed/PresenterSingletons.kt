package app.customfeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material.Text

object PresenterSingletons {
    // region Lambda-1
    val areYouSureContent: @Composable () -> Unit = {
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }
    // endregion
}
