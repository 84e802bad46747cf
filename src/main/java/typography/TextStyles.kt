package typography

import c2.c0_2
import c2.l_2
import c2.n_2
import c2.r_2
import c2.x_2

import com.flipboard.ui.core.R

import j2.y_2
import j2.z_2

import x1.m0_2

object TextStyles {
    val sansFamily: l_2 = n_2.a(
        r_2.b(R.font.fakt_flipboard_normal, c0_2.b.e()),
        r_2.b(R.font.fakt_flipboard_con_bold, c0_2.b.b()),
        r_2.b(R.font.fakt_flipboard_con_black, c0_2.b.a()),
        r_2.b(R.font.fakt_flipboard_light, c0_2.b.c()),
        r_2.b(R.font.fakt_flipboard_medium, c0_2.b.d()),
        r_2.b(R.font.fakt_flipboard_semi_bold, c0_2.b.f()),
        r_2.b(R.font.fakt_flipboard_semi_condensed_medium, c0_2.b.g())
    )
    val serifFamily: l_2 = n_2.a(
        r_2.b(R.font.tiempos_text_medium, c0_2.b.d()),
        r_2.b(R.font.tiempos_text_semibold, c0_2.b.f())
    )

    object ReadingStyles {
        val titleLargeStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(10),
            lineHeight = y_2.e(12)
        )
        val titleStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(12),
            lineHeight = y_2.e(16)
        )
        val subtitleStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(13),
            lineHeight = y_2.e(16)
        )
        val bodyStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.e(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(20)
        )
        val bodyBoldStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.c(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(20)
        )
        val bodySemiBoldStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(20)
        )
        val captionStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.e(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
        val smallCaptionStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.e(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
        val smallCaptionBoldStyle = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
    }

    object CompactStyles {
        val semiBold12 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(12),
            lineHeight = y_2.e(16)
        )
        private val normal16 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.e(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
    }

    object BodyStyles {
        val normal16 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.e(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
    }

    object HeadlineStyles {
        val black24 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(24),
            lineHeight = y_2.e(28)
        )
        private val black28 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(28),
            lineHeight = y_2.e(32)
        )
        val black30 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(30),
            lineHeight = y_2.e(32)
        )
    }

    object SerifStyles {
        val serifMedium14 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(20),
            letterSpacing = y_2.c(-0.3)
        )
        val serifMedium16 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(20),
            letterSpacing = y_2.c(-0.3)
        )
        private val black18 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(18),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.3)
        )
        private val black24 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(24),
            lineHeight = y_2.e(28),
            letterSpacing = y_2.c(-0.3)
        )
        private val serifSemiBold16 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(20),
            letterSpacing = y_2.c(-0.3)
        )
        val serifSemiBold24 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(24),
            lineHeight = y_2.e(28),
            letterSpacing = y_2.c(-0.3)
        )
    }

    object TitleStyles {
        val black14 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(20)
        )
        val black16 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(20)
        )
        val black22 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(22),
            lineHeight = y_2.e(24)
        )
        val blackItalic24 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontStyle = x_2.b.b(),
            fontSize = y_2.e(24),
            lineHeight = y_2.e(28)
        )
        private val black28 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.a(),
            fontSize = y_2.e(28),
            lineHeight = y_2.e(32)
        )
    }

    object LabelStyles {
        val semiBold12 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(12),
            lineHeight = y_2.e(14),
            letterSpacing = y_2.c(0.4)
        )
    }

    object DisplayStyles {
        private val medium10 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(10)
        )
        private val medium12 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(12)
        )
        private val medium14 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(14)
        )
        val serifMedium16 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(16),
            lineHeight = y_2.a(22.0f, z_2.b.b())
        )
        val serifMedium20 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(20),
            lineHeight = y_2.a(32.0f, z_2.b.b())
        )
        val serifMedium32 = m0_2(
            fontFamily = TextStyles.serifFamily,
            fontWeight = c0_2.b.d(),
            fontSize = y_2.e(32),
            lineHeight = y_2.a(48.0f, z_2.b.b())
        )
    }

    object ActionStyles {
        val semiBold12 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(12),
            lineHeight = y_2.e(16),
            letterSpacing = y_2.c(-0.1)
        )
        val bold13 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.b(),
            fontSize = y_2.e(13),
            lineHeight = y_2.e(12),
            letterSpacing = y_2.c(0.4)
        )
        val semiBold14 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(14),
            lineHeight = y_2.e(16),
            letterSpacing = y_2.c(-0.1)
        )
        val semiBold16 = m0_2(
            fontFamily = TextStyles.sansFamily,
            fontWeight = c0_2.b.f(),
            fontSize = y_2.e(16),
            lineHeight = y_2.e(24),
            letterSpacing = y_2.c(-0.1)
        )
    }
}
