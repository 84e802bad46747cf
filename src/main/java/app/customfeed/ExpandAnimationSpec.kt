package app.customfeed

import k0.m_2
import k0.p_2
import r.g0_2
import r.i1_2
import r.k_2

internal object ExpandAnimationSpec : (i1_2.b_2<Boolean>, m_2, Int) -> g0_2<Float> {
    override fun invoke(segment: i1_2.b_2<Boolean>, composer: m_2, changed: Int): g0_2<Float> {
        composer.A(689141501)
        if (p_2.I()) {
            p_2.U(
                689141501,
                changed,
                -1,
                "com.flipboard.customFeed.ShowMoreExpandableButton.<anonymous> (CustomFeedViews.kt:534)"
            )
        }
        val spec = k_2.i<Float>(250)
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return spec
    }
}
