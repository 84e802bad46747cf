package app.compose.singletons

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import e0.d2_2
import flipboard.core.R

/**
 * Object to hold the top-level composable lambdas of the item flip presenter
 */
object ItemFlipPresenterSingletons {
    val headerContent: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1031378756, false) { _, _ ->
            d2_2.b(
                stringResource(id = R.string.confirm_email_header_title),
            )
        }
}
