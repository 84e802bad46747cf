package app.customfeed

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import e0.d2_2
import e0.q0_2
import typography.TextStyles

object ViewsSingletons {
        // region Lambda-1
    val searchDialogContent: @Composable () -> Unit = {
        val searchTitle = stringResource(flipboard.core.R.string.add_more_search_title)
        d2_2.b(searchTitle, style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
    }
    // endregion


    val searchIconContent: @Composable () -> Unit = {
        q0_2.b(
            h0.c_2.a(Icons.b_2),
            stringResource(flipboard.core.R.string.add_more_search_title),
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        )
    }


    val emptyActionContent: @Composable () -> Unit = {
        followingOrRecommendedTextSwitch(true, {})
    }

    val rssLinkFieldContent: @Composable () -> Unit = {
        d2_2.b(
            "enter RSS link here",
            color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
            style = TextStyles.ReadingStyles.bodySemiBoldStyle
        )
    }

}
