/*
 * Draws one profile row as a composable lambda: a 38 dp avatar beside a column holding the name
 * and, when present, a description. Both text lines pick their colour by passing the shared
 * MutableState to profileSelected, so selection changes only colours, never the layout.
 */
package app.customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ui.images.UserAvatarWithBadge
import typography.TextStyles

internal class ProfileItemContent(
    private val name: String,
    private val imageUrl: String?,
    private val description: String?,
    private val state: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UserAvatarWithBadge(38.dp, name, imageUrl)
            Column(modifier = Modifier.padding(start = 4.dp, end = 16.dp)) {
                // When profileSelected is true, Color.Unspecified lets the list style decide the
                // colour; otherwise text_primary is used. maxLines 1 with an ellipsis cuts a long
                // name to one line.
                Text(
                    name,
                    color = if (profileSelected(state)) Color.Unspecified else colorResource(com.flipboard.ui.core.R.color.text_primary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyles.ListStyles.listBulletStyle,
                )
                // A null description drops the second Text, so the column holds only the name; a
                // present one follows the same colour rule with text_secondary.
                if (description != null) {
                    Text(
                        description,
                        color = if (profileSelected(state)) Color.Unspecified else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.ReadingStyles.titleLargeStyle,
                    )
                }
            }
        }
    }
}
