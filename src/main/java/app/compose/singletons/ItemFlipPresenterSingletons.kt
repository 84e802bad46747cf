package app.compose.singletons

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/**
 * Object to hold the top-level composable lambdas of the item flip presenter
 */
object ItemFlipPresenterSingletons {
    val headerContent: @Composable () -> Unit = {
        Text(
            stringResource(id = R.string.confirm_email_header_title),
        )
    }
}
