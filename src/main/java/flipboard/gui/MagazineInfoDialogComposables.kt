/*
 * Holds composable lambdas as object properties, so each is created once and reused. One is a 16
 * dp vertical spacer for lazy-list items, and two show the are_you_sure string as text.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

internal object MagazineInfoDialogComposables {
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val areYouSureTextContent: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }

    /**
     * Renders exactly the same text as areYouSureTextContent, but it is kept as a separate value.
     */
    val areYouSureDialogContent: @Composable () -> Unit = {
        Text(stringResource(R.string.are_you_sure))
    }
}
