/*
 * Defines shared Compose typography: two font families and many fixed TextStyle constants, grouped
 * into nested objects by role. Every style draws on sansFamily or serifFamily, which map font
 * resources to weights, so a style picks its face through fontWeight. The groups above the divider
 * spell out each TextStyle in full, while those below build theirs through the private textStyle
 * helper. A few top-level getters forward to ReadingStyles. Some members carry @JvmField, which
 * exposes them to Java as plain static fields.
 */
package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import com.flipboard.ui.core.R

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp

object TextStyles {
    /**
     * Each font resource is bound to one weight. The weights the styles below use (Normal, Medium,
     * SemiBold, Bold, Black) each have an entry here. Removing an entry makes styles of that
     * weight match a different listed face.
     */
    val sansFamily: FontFamily = FontFamily(
        Font(R.font.fakt_flipboard_normal, FontWeight.Normal),
        Font(R.font.fakt_flipboard_con_bold, FontWeight.Bold),
        Font(R.font.fakt_flipboard_con_black, FontWeight.Black),
        Font(R.font.fakt_flipboard_light, FontWeight.Light),
        Font(R.font.fakt_flipboard_medium, FontWeight.Medium),
        Font(R.font.fakt_flipboard_semi_bold, FontWeight.SemiBold),
        Font(R.font.fakt_flipboard_semi_condensed_medium, FontWeight.W800)
    )
    /**
     * Only Medium and SemiBold are listed, and every serif style in this object uses one of those
     * two. Any other weight would have to be matched against just these two faces.
     */
    val serifFamily: FontFamily = FontFamily(
        Font(R.font.tiempos_text_medium, FontWeight.Medium),
        Font(R.font.tiempos_text_semibold, FontWeight.SemiBold)
    )

    /**
     * Each nested object is its own class, initialized on first access. Its initializer reads
     * TextStyles.sansFamily, which the outer object's initializer has already set by then.
     */
    object ReadingStyles {
        val titleLargeStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp,
            lineHeight = 12.sp
        )
        val titleStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        // getSubtitleStyle below compiles only because this property is a @JvmField. Without it,
        // Kotlin would generate a getter with the same JVM signature, and the two would clash. The
        // same holds for captionStyle, smallCaptionStyle and bylineAuthorStyle with their get
        // functions.
        @JvmField
        val subtitleStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            lineHeight = 16.sp
        )
        val bodyStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        val bodyBoldStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        val bodySemiBoldStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        @JvmField
        val captionStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
        // This has the same values as captionStyle but is a separate instance, so editing one
        // leaves the other unchanged.
        @JvmField
        val smallCaptionStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
        val smallCaptionBoldStyle = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
        val bodyStyle12 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )

        fun getSubtitleStyle() = subtitleStyle
        fun getCaptionStyle() = captionStyle
        fun getSmallCaptionStyle() = smallCaptionStyle
    }

    object CompactStyles {
        val semiBold12 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        private val normal16 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
    }

    object BodyStyles {
        val normal16 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
    }

    object HeadlineStyles {
        val black24 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp
        )
        private val black28 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
            lineHeight = 32.sp
        )
        val black30 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 30.sp,
            lineHeight = 32.sp
        )
    }

    object SerifStyles {
        val serifMedium14 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp
        )
        val serifMedium16 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp
        )
        private val black18 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.3).sp
        )
        private val black24 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).sp
        )
        private val serifSemiBold16 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp
        )
        val serifSemiBold24 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).sp
        )
    }

    object TitleStyles {
        val black14 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        val black16 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            lineHeight = 20.sp
        )
        val black22 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 22.sp,
            lineHeight = 24.sp
        )
        /**
         * sansFamily has no italic face, so Compose must derive this italic from the upright Black
         * font.
         */
        val blackItalic24 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
            fontSize = 24.sp,
            lineHeight = 28.sp
        )
        private val black28 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
            lineHeight = 32.sp
        )
    }

    object LabelStyles {
        /**
         * No lineHeight is set, so line spacing comes from the font metrics or from any style
         * merged on top.
         */
        val regular = TextStyle(fontFamily = TextStyles.sansFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp)
        val semiBold12 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            letterSpacing = (0.4).sp
        )
    }

    object DisplayStyles {
        private val medium10 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 10.sp
        )
        private val medium12 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp
        )
        private val medium14 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp
        )
        /**
         * TextUnit(22.0f, TextUnitType.Sp) is equal to 22.sp; the other two styles in this group
         * use the same form.
         */
        val serifMedium16 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp,
            lineHeight = TextUnit(22.0f, TextUnitType.Sp)
        )
        val serifMedium20 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp,
            lineHeight = TextUnit(32.0f, TextUnitType.Sp)
        )
        val serifMedium32 = TextStyle(
            fontFamily = TextStyles.serifFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 32.sp,
            lineHeight = TextUnit(48.0f, TextUnitType.Sp)
        )
    }

    object ActionStyles {
        val semiBold12 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).sp
        )
        val bold13 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            lineHeight = 12.sp,
            letterSpacing = (0.4).sp
        )
        val semiBold14 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).sp
        )
        val semiBold16 = TextStyle(
            fontFamily = TextStyles.sansFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp
        )
    }

    // ---- the style groups the screens use by role -------------------------------------------

    private fun textStyle(weight: FontWeight, size: Int, lineHeight: Int, letterSpacing: Double = 0.0, family: FontFamily = sansFamily) =
        TextStyle(fontFamily = family, fontWeight = weight, fontSize = size.sp, lineHeight = lineHeight.sp, letterSpacing = letterSpacing.sp)

    /**
     * These use get() and keep no backing field, so each read returns whatever the ReadingStyles
     * property currently holds.
     */
    val fontFamily: FontFamily get() = sansFamily
    /**
     * This forwards to ReadingStyles.captionStyle (16sp on 24sp), not to
     * CaptionStyles.captionStyle (12sp on 16sp).
     */
    val captionStyle: TextStyle get() = ReadingStyles.captionStyle
    val body: TextStyle get() = ReadingStyles.bodyStyle
    val title: TextStyle get() = ReadingStyles.titleStyle

    /**
     * From here on, styles come from textStyle, which converts Int sizes to sp and always sets
     * letterSpacing. For example, textStyle(FontWeight.SemiBold, 12, 16, 0.4) gives fontSize
     * 12.sp, lineHeight 16.sp and letterSpacing 0.4.sp. When no spacing is passed it is 0.sp,
     * which counts as specified. Merging such a style over another therefore resets that style's
     * spacing, whereas the groups above leave letterSpacing unspecified and would keep it.
     */
    object Header {
        val sectionTitle = textStyle(FontWeight.Black, 22, 28)
        val label = textStyle(FontWeight.SemiBold, 12, 16, 0.4)
    }

    object Body {
        /**
         * This has the same values as ListStyles.listItemStyle, but it is a separate instance.
         */
        val regular = textStyle(FontWeight.Normal, 16, 24, -0.1)
        val normal = textStyle(FontWeight.Normal, 14, 20)
        val caption = textStyle(FontWeight.Normal, 12, 16)
        val emphasized = textStyle(FontWeight.SemiBold, 14, 20)
    }

    object Label {
        val regular = textStyle(FontWeight.Normal, 14, 20)
    }

    object Title {
        val regular = textStyle(FontWeight.Black, 16, 20)
        val small = textStyle(FontWeight.Black, 14, 18)
        val normal = textStyle(FontWeight.Bold, 16, 20)
        /**
         * This has the same size as ListStyles.listNumberStyle but a 20sp line height instead of
         * 24sp. The listBulletStyle pair below matches exactly.
         */
        val listNumberStyle = textStyle(FontWeight.Black, 16, 20)
        val listBulletStyle = textStyle(FontWeight.Black, 14, 20)
    }

    object ListStyles {
        val listItemStyle = textStyle(FontWeight.Normal, 16, 24, -0.1)
        val listBulletStyle = textStyle(FontWeight.Black, 14, 20)
        val listNumberStyle = textStyle(FontWeight.Black, 16, 24)
        val listTitleStyle = textStyle(FontWeight.Black, 22, 28)
    }

    object BylineStyles {
        /**
         * bylineAuthorStyle and bylineLinkStyle have identical values but are separate instances,
         * so one can change without touching the other.
         */
        @JvmField
        val bylineAuthorStyle = textStyle(FontWeight.SemiBold, 12, 16)
        val bylineLinkStyle = textStyle(FontWeight.SemiBold, 12, 16)
        val bylineTitleStyle = textStyle(FontWeight.Black, 14, 18)

        fun getBylineAuthorStyle() = bylineAuthorStyle
    }

    object CaptionStyles {
        val captionStyle = textStyle(FontWeight.Normal, 12, 16)
    }

    object Caption {
        val bold = textStyle(FontWeight.SemiBold, 12, 16)
    }

    /**
     * The style is private and reachable only through style(), which returns the same instance on
     * every call.
     */
    object ReplyPrompt {
        private val replyStyle = textStyle(FontWeight.Normal, 14, 20)
        fun style() = replyStyle
    }

    /**
     * As with ReplyPrompt, style() hands out the single private instance.
     */
    object LoadingText {
        private val loadingStyle = textStyle(FontWeight.Medium, 14, 20)
        fun style() = loadingStyle
    }
}
