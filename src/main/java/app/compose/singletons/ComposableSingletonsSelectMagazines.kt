/*
 * Holds three fixed composable lambdas for picking magazines: a 14sp search title, a search icon
 * tinted with the primary text color, and a caption shown when nothing matches. The icon takes the
 * title string as its content description, so screen readers announce it the same way. Because
 * these are vals in an object, each lambda is built once and shared by every caller.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import typography.TextStyles
import flipboard.core.R as FlipboardCoreR
import com.flipboard.ui.core.R

/**
 * None of the lambdas takes parameters, so what they show depends only on string resources, colors
 * and fixed styles.
 */
object ComposableSingletonsSelectMagazines {
    /** The title of the magazine search. */
    val addMoreSearchTitleLambda: @Composable () -> Unit = {
        Text(
            stringResource(FlipboardCoreR.string.add_more_search_title),
            style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }

    /** The search icon, labelled with the search title. */
    val searchIconLabelLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Search,
            stringResource(FlipboardCoreR.string.add_more_search_title),
            tint = colorResource(R.color.text_primary),
        )
    }

    /** The list item shown when a search finds no magazine. */
    val noResultsItemLambda: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // Modifier.align comes from the enclosing Box scope, so the caption centers within the
            // full-width box padded by 8dp.
            Text(
                stringResource(FlipboardCoreR.string.no_results),
                Modifier.align(Alignment.Center),
                color = colorResource(R.color.text_tertiary),
                style = TextStyles.ReadingStyles.getCaptionStyle(),
            )
        }
    }
}
