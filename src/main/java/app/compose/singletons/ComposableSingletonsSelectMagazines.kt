package app.compose.singletons

import e0.d2_2
import e0.q0_2
import j2.y_2
import k0.a4_2
import k0.f_2
import k0.m_2
import k0.v2_2
import op.l0_2
import x1.m0_2
import typography.TextStyles
import flipboard.core.R as FlipboardCoreR
import com.flipboard.ui.core.R

object ComposableSingletonsSelectMagazines {
    val addMoreSearchTitleLambda: bq.p_2<m_2, Int, l0_2> =
        s0.c_2.c(-700819906, false, object : bq.p_2<m_2, Int, l0_2> {
            fun renderAddMoreSearchTitle(composer: m_2, i: Int) {
                if ((i and 0xb) == 2 && composer.h()) {
                    composer.J()
                    return
                }
                if (k0.p_2.I()) {
                    k0.p_2.U(-700819906, i, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda-1.<anonymous> (SelectMagazinesScreen.kt:221)")
                }
                d2_2.b(
                    u1.i_2.a(FlipboardCoreR.string.add_more_search_title, composer, 0),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    m0_2(0L, y_2.e(14), null, null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, y_2.e(20), null, null, null, 0, 0, null, 16646141, null),
                    composer,
                    0,
                    1572864,
                    65534
                )
                if (k0.p_2.I()) {
                    k0.p_2.T()
                }
            }

            override fun invoke(composer: m_2, i: Int): l0_2 {
                renderAddMoreSearchTitle(composer, i)
                return l0_2.a
            }
        }) as bq.p_2<m_2, Int, l0_2>

    val searchIconLabelLambda: bq.p_2<m_2, Int, l0_2> =
        s0.c_2.c(378722141, false, object : bq.p_2<m_2, Int, l0_2> {
            fun renderSearchIconLabel(composer: m_2, i: Int) {
                if ((i and 0xb) == 2 && composer.h()) {
                    composer.J()
                    return
                }
                if (k0.p_2.I()) {
                    k0.p_2.U(378722141, i, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda-2.<anonymous> (SelectMagazinesScreen.kt:214)")
                }
                q0_2.b(
                    h0.c_2.a(f0.a_2.b_2.a),
                    u1.i_2.a(FlipboardCoreR.string.add_more_search_title, composer, 0),
                    null,
                    u1.c_2.a(R.color.text_primary, composer, 0),
                    composer,
                    0,
                    4
                )
                if (k0.p_2.I()) {
                    k0.p_2.T()
                }
            }

            override fun invoke(composer: m_2, i: Int): l0_2 {
                renderSearchIconLabel(composer, i)
                return l0_2.a
            }
        }) as bq.p_2<m_2, Int, l0_2>

    val noResultsItemLambda: bq.q_2<w.b_2, m_2, Int, l0_2> =
        s0.c_2.c(1107372898, false, object : bq.q_2<w.b_2, m_2, Int, l0_2> {
            fun renderNoResultsItem(item: w.b_2, composer: m_2, i: Int) {
                if ((i and 0x51) == 16 && composer.h()) {
                    composer.J()
                    return
                }
                if (k0.p_2.I()) {
                    k0.p_2.U(1107372898, i, -1, "com.flipboard.flip.ComposableSingletons\$SelectMagazinesScreenKt.lambda-3.<anonymous> (SelectMagazinesScreen.kt:371)")
                }
                // Inlined box layout: full-width, padded container with the text centered inside
                val modifierCompanion = w0.h_2.a_5
                val modifier = androidx.compose.foundation.layout.m_2.h(androidx.compose.foundation.layout.p_2.h(modifierCompanion, 0.0f, 1, null), j2.i_2.k(8))
                composer.A(733328855)
                val alignmentCompanion = w0.b_2.a
                val measurePolicy = androidx.compose.foundation.layout.b_2.g(alignmentCompanion.o(), false, composer, 0)
                composer.A(-1323940314)
                val compositeKeyHash = k0.j_2.a(composer, 0)
                val localMap = composer.n()
                val nodeCompanion = r1.g_2.v
                val factory = nodeCompanion.a()
                val skippableContent = p1.x_2.a(modifier)
                if (composer.i() !is f_2) {
                    k0.j_2.c()
                }
                composer.H()
                if (composer.e()) {
                    composer.w(factory)
                } else {
                    composer.o()
                }
                val updater = a4_2.a(composer)
                a4_2.b(updater, measurePolicy, nodeCompanion.c())
                a4_2.b(updater, localMap, nodeCompanion.e())
                val setCompositeKeyHash = nodeCompanion.b()
                if (updater.e() || updater.B() != compositeKeyHash) {
                    updater.p(compositeKeyHash)
                    updater.t(compositeKeyHash, setCompositeKeyHash)
                }
                skippableContent.p(v2_2.a(v2_2.b(composer)), composer, 0)
                composer.A(2058660585)
                val textModifier = androidx.compose.foundation.layout.d_2.a.a(modifierCompanion, alignmentCompanion.e())
                val text = u1.i_2.a(FlipboardCoreR.string.no_results, composer, 0)
                val textStyle = TextStyles.ReadingStyles.captionStyle()
                d2_2.b(text, textModifier, u1.c_2.a(R.color.text_tertiary, composer, 0), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 0, 0, 65528)
                composer.P()
                composer.r()
                composer.P()
                composer.P()
                if (k0.p_2.I()) {
                    k0.p_2.T()
                }
            }

            override fun p(item: w.b_2, composer: m_2, i: Int): l0_2 {
                renderNoResultsItem(item, composer, i)
                return l0_2.a
            }
        }) as bq.q_2<w.b_2, m_2, Int, l0_2>
}
