/*
 * Holds four shared composable lambdas: a search title text, a search icon, an empty-state switch
 * and an RSS link placeholder.
 */
package app.customfeed

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import typography.TextStyles

object ViewsSingletons {
    val searchDialogContent: @Composable () -> Unit = {
        val searchTitle = stringResource(flipboard.core.R.string.add_more_search_title)
        Text(searchTitle, style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
    }


    /**
     * The search title string doubles as the icon's content description.
     */
    val searchIconContent: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Search,
            stringResource(flipboard.core.R.string.add_more_search_title),
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        )
    }


    /**
     * The change callback is empty, so nothing outside the switch reacts to it.
     */
    val emptyActionContent: @Composable () -> Unit = {
        FollowingOrRecommendedTextSwitch(true, {})
    }

    /**
     * The hint is a literal, not a string resource, so it is not localized.
     */
    val rssLinkFieldContent: @Composable () -> Unit = {
        Text(
            "enter RSS link here",
            color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
            style = TextStyles.ReadingStyles.bodySemiBoldStyle
        )
    }

}
