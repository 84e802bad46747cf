/*
 * Shows the label in upper case, using the primary text color and the byline author style.
 */
package app.customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import typography.TextStyles
import java.util.Locale

internal class UppercaseLabelContent(
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Locale.ROOT keeps the case mapping independent of the device language, so "i" becomes
        // "I" even under a Turkish locale.
        Text(
            label.uppercase(Locale.ROOT),
            color = colorResource(R.color.text_primary),
            style = TextStyles.BylineStyles.getBylineAuthorStyle(),
        )
    }
}
