/*
 * Stacks an option's title over its description, with both texts looked up from the presenter, so
 * a menu item shows the same title as the dropdown row.
 */
package app.customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import com.flipboard.ui.core.R

import eb.BoardRanking

import typography.AppTheme

/** Renders the title and description of one ranking option in the sorting menu. */
internal class RankingItemContent(
    private val presenter: CustomFeedPresenter,
    private val option: BoardRanking,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        renderItem(scope)
    }

    @Composable
    fun renderItem(scope: RowScope) {
        Column {
            // Only the title fills the width; the description keeps a plain Modifier and sizes to
            // its text.
            val textModifier = Modifier.fillMaxWidth()
            val titleText = presenter.rankingTitleOf(option)
            // Both texts use the same primary text colour and differ only in style: the title
            // style for the name and the body style for the description.
            val titleColor = colorResource(R.color.text_primary)
            val titleStyle = AppTheme.TextStyles.title
            Text(
                text = titleText,
                modifier = textModifier,
                color = titleColor,
                style = titleStyle,
            )
            val descriptionText = presenter.rankingDescriptionOf(option)
            val descriptionColor = colorResource(R.color.text_primary)
            val descriptionStyle = AppTheme.TextStyles.body
            Text(
                text = descriptionText,
                modifier = Modifier,
                color = descriptionColor,
                style = descriptionStyle,
            )
        }
    }
}
