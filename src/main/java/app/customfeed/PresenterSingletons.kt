package app.customfeed

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import e0.d2_2

object PresenterSingletons {
    // region Lambda-1
    val areYouSureContent: @Composable () -> Unit = {
        d2_2.b(stringResource(flipboard.core.R.string.are_you_sure))
    }
    // endregion
}
