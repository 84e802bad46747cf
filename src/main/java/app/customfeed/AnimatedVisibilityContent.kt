package app.customfeed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import com.flipboard.ui.core.R
import k0.m_2
import k0.p_2
import q.f_2
import u1.c_2
import ui.button.flIconButtonVector

internal class AnimatedVisibilityContent(
    private val onClick: () -> Unit,
) : (f_2, m_2, Int) -> Unit {
    override fun invoke(scope: f_2, composer: m_2, changed: Int) {
        if (p_2.I()) {
            p_2.U(
                -545055037,
                changed,
                -1,
                "com.flipboard.customFeed.SearchBar.<anonymous>.<anonymous> (CustomFeedViews.kt:190)"
            )
        }
        val icon = Icons.Filled.Search
        val tint = c_2.a(R.color.text_primary, composer, 0)
        // Remembers the click wrapper until onClick changes
        composer.A(2114597836)
        val callbackChanged = composer.Q(onClick)
        var remembered = composer.B()
        if (callbackChanged || remembered == m_2.a.a()) {
            remembered = InvokeCallbackAction(onClick)
            composer.p(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedOnClick = remembered as () -> Unit
        composer.P()
        flIconButtonVector(
            icon = icon,
            onClick = rememberedOnClick,
            tint = tint,
            m = composer,
            m_3 = 0,
        )
        if (p_2.I()) {
            p_2.T()
        }
    }
}
