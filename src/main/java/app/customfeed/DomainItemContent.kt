/*
 * Renders one domain row as a composable lambda: a domain icon followed by the domain name in
 * upper case. The label colour is picked by passing the shared MutableState to domainSelected, and
 * the object holds no other state.
 */
package app.customfeed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import typography.TextStyles
import java.util.Locale

internal class DomainItemContent(
    private val domain: String,
    private val state: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so accessibility services skip it, and the
            // label beside it carries the meaning.
            Icon(
                painterResource(flipboard.core.R.drawable.ic_filter_source_domain),
                null,
                Modifier.size(16.dp),
                colorResource(com.flipboard.ui.core.R.color.text_primary),
            )
            // Locale.ROOT keeps upper-casing the same on every device language. When
            // domainSelected is true, Color.Unspecified leaves the colour to the text style;
            // otherwise text_secondary is used.
            Text(
                domain.uppercase(Locale.ROOT),
                modifier = Modifier.padding(start = 4.dp),
                color = if (domainSelected(state)) Color.Unspecified else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                maxLines = 1,
                style = TextStyles.ListStyles.listNumberStyle,
            )
        }
    }
}
