/*
 * Other names screens use for the app's text styles: the FlipType scale (role and size) and the
 * AppTheme groups, plus text sizes that stay fixed when the user enlarges system fonts.
 */
package typography

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The type scale by role (Headline, Title, Body, Label) and size (Sm, Md). */
object FlipType {
    private fun style(weight: FontWeight, size: Int, lineHeight: Int) =
        TextStyle(fontFamily = TextStyles.sansFamily, fontWeight = weight, fontSize = size.sp, lineHeight = lineHeight.sp)

    object Headline {
        val Sm = style(FontWeight.Black, 22, 28)
    }

    object Title {
        val Sm = style(FontWeight.Black, 14, 18)
        val Md = style(FontWeight.Black, 16, 20)
    }

    object Body {
        val Sm = style(FontWeight.Normal, 14, 20)
        val Md = style(FontWeight.Normal, 16, 24)
    }

    object Label {
        val Md = style(FontWeight.SemiBold, 14, 20)
    }
}

object AppTheme {
    object TextStyles {
        val title: TextStyle get() = typography.TextStyles.ReadingStyles.titleStyle
        val body: TextStyle get() = typography.TextStyles.ReadingStyles.bodyStyle
    }

    object LabelStyles {
        val label: TextStyle get() = typography.TextStyles.LabelStyles.semiBold12
    }
}

/** A text size of [size] dp: it does not grow with the user's font scale. */
@Composable
fun scaledTextSize(size: Int): TextUnit = with(LocalDensity.current) { size.dp.toSp() }
