package theme

import androidx.compose.ui.text.TextStyle
import typography.TextStyles

/** Text styles of the commentary sheets' rows (likes, flips). */
object CommentWidgetTheme {
    object Title {
        val listTitleStyle: TextStyle = TextStyles.ListStyles.listTitleStyle
    }

    object Body {
        val bodyStyle: TextStyle = TextStyles.ReadingStyles.bodyStyle
    }
}
