package app.customfeed

import com.flipboard.ui.core.R
import e0.d2_2
import k0.m_2
import k0.p_2
import typography.TextStyles
import u1.c_2
import java.util.Locale

internal class UppercaseLabelContent(
    private val label: String,
) : (m_2, Int) -> Unit {
    override fun invoke(composer: m_2, changed: Int) {
        if ((changed and 11) != 2 || !composer.h()) {
            if (p_2.I()) {
                p_2.U(
                    -1649208372,
                    changed,
                    -1,
                    "com.flipboard.customFeed.FollowingOrRecommendedTextSwitch.<anonymous>.<anonymous>.<anonymous> (CustomFeedViews.kt:759)"
                )
            }
            d2_2.b(
                label.uppercase(Locale.ROOT),
                null,
                c_2.a(R.color.text_primary, composer, 0),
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
                TextStyles.BylineStyles.getBylineAuthorStyle(),
                composer,
                0,
                0,
                65530
            )
            if (p_2.I()) {
                p_2.T()
            }
        } else {
            composer.J()
        }
    }
}
