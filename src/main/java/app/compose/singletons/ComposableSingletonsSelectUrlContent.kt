package app.compose.singletons

import e0.d2_2
import j2.y_2
import k0.m_2
import op.l0_2
import x1.m0_2
import flipboard.core.R as FlipboardCoreR

object ComposableSingletonsSelectUrlContent {
    val urlPlaceholderLambda: bq.p_2<m_2, Int, l0_2> =
        s0.c_2.c(-2080130621, false, object : bq.p_2<m_2, Int, l0_2> {
            fun renderUrlPlaceholder(composer: m_2, i: Int) {
                if ((i and 0xb) == 2 && composer.h()) {
                    composer.J()
                    return
                }
                if (k0.p_2.I()) {
                    k0.p_2.U(-2080130621, i, -1, "com.flipboard.flip.ComposableSingletons\$SelectUrlContentScreenKt.lambda-1.<anonymous> (SelectUrlContentScreen.kt:177)")
                }
                d2_2.b(
                    u1.i_2.a(FlipboardCoreR.string.flip_compose_browser_url_placeholder_text, composer, 0),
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
                    m0_2(0L, y_2.e(16), null, null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, y_2.e(20), null, null, null, 0, 0, null, 16646141, null),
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
                renderUrlPlaceholder(composer, i)
                return l0_2.a
            }
        }) as bq.p_2<m_2, Int, l0_2>
}
