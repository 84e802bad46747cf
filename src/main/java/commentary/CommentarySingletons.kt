package commentary

import c1.u1_2
import e0.d2_2
import e0.q0_2
import k0.a4_2
import k0.v2_2
import p1.j0_2
import typography.TextStyles
import v.g0_2

// Composable lambdas of the commentary screen, created once and shared.
object CommentarySingletons {
    val lambda_1: (w.b_2, k0.m_2, Int) -> Unit = s0.c_2.c(609502557, false) { _: w.b_2, composer: k0.m_2, changed: Int ->
        if ((changed and 0x51) == 16 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(609502557, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-1.<anonymous> (CommentaryPresenter.kt:349)")
            }
            val modifier = androidx.compose.foundation.layout.m_2.l(w0.h_2.a_5, 0.0f, j2.i_2.k(32), 0.0f, 0.0f, 13, null)
            d2_2.b(u1.i_2.a(flipboard.core.R.string.loading, composer, 0), modifier,
                    u1.c_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, composer, 0), 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, TextStyles.LoadingText.style(), composer, 48, 0, 65528)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (w.b_2, k0.m_2, Int) -> Unit

    val lambda_2: (w.b_2, k0.m_2, Int) -> Unit = s0.c_2.c(-1549653394, false) { _: w.b_2, composer: k0.m_2, changed: Int ->
        if ((changed and 0x51) == 16 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-1549653394, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-2.<anonymous> (CommentaryPresenter.kt:553)")
            }
            g0_2.a(androidx.compose.foundation.layout.p_2.i(w0.h_2.a_5, j2.i_2.k(48)), composer, 6)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (w.b_2, k0.m_2, Int) -> Unit

    val lambda_3: (w.b_2, k0.m_2, Int) -> Unit = s0.c_2.c(1573622546, false) { _: w.b_2, composer: k0.m_2, changed: Int ->
        if ((changed and 0x51) == 16 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(1573622546, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-3.<anonymous> (CommentaryPresenter.kt:558)")
            }
            // full-size container with the reply prompt centered in it
            val modifierCompanion = w0.h_2.a_5
            val modifier = androidx.compose.foundation.layout.p_2.h(modifierCompanion, 0.0f, 1, null)
            composer.A(733328855)
            val alignment = w0.b_2.a
            val measurePolicy: j0_2 = androidx.compose.foundation.layout.b_2.g(alignment.o(), false, composer, 0)
            composer.A(-1323940314)
            val compositeKeyHash = k0.j_2.a(composer, 0)
            val localMap = composer.n()
            val nodeCompanion = r1.g_2.v
            val factory: () -> r1.g_2 = nodeCompanion.a()
            val skippableUpdate: (v2_2<r1.g_2>, k0.m_2, Int) -> Unit = p1.x_2.a(modifier)
            if (composer.i() !is k0.f_2) {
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
            skippableUpdate(v2_2.a(v2_2.b(composer)), composer, 0)
            composer.A(2058660585)
            val textModifier = androidx.compose.foundation.layout.d_2.a.a(androidx.compose.foundation.layout.m_2.l(modifierCompanion, 0.0f,
                    j2.i_2.k(32), 0.0f, 0.0f, 13, null), alignment.e())
            d2_2.b(u1.i_2.a(flipboard.core.R.string.type_your_reply_initial, composer, 0), textModifier,
                    u1.c_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, composer, 0), 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, TextStyles.ReplyPrompt.style(), composer, 0, 0, 65528)
            composer.P()
            composer.r()
            composer.P()
            composer.P()
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (w.b_2, k0.m_2, Int) -> Unit

    val lambda_4: (k0.m_2, Int) -> Unit = s0.c_2.c(-1542574183, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-1542574183, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-4.<anonymous> (CommentaryPresenter.kt:593)")
            }
            q0_2.a(u1.f_2.d(flipboard.core.R.drawable.ic_blnc_comment, composer, 0), "", null, u1_2.b.h(), composer, 3128, 4)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_5: (k0.m_2, Int) -> Unit = s0.c_2.c(590573528, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(590573528, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-5.<anonymous> (CommentaryPresenter.kt:718)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_6: (k0.m_2, Int) -> Unit = s0.c_2.c(1491641463, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(1491641463, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-6.<anonymous> (CommentaryPresenter.kt:721)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.remove_comment_alert_message, composer, 0), null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_7: (k0.m_2, Int) -> Unit = s0.c_2.c(634388544, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(634388544, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-7.<anonymous> (CommentaryPresenter.kt:747)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.toxic_comment_confirmation_title, composer, 0), null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_8: (k0.m_2, Int) -> Unit = s0.c_2.c(-439735213, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-439735213, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-8.<anonymous> (CommentaryPresenter.kt:771)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_9: (k0.m_2, Int) -> Unit = s0.c_2.c(-270483628, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-270483628, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-9.<anonymous> (CommentaryPresenter.kt:774)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.block_user_alert_message, composer, 0), null, 0L, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_10: (k0.m_2, Int) -> Unit = s0.c_2.c(-1218710303, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-1218710303, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-10.<anonymous> (CommentaryPresenter.kt:793)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit

    val lambda_11: (k0.m_2, Int) -> Unit = s0.c_2.c(-317642368, false) { composer: k0.m_2, changed: Int ->
        if ((changed and 0xb) == 2 && composer.h()) {
            composer.J()
        } else {
            if (k0.p_2.I()) {
                k0.p_2.U(-317642368, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-11.<anonymous> (CommentaryPresenter.kt:796)")
            }
            d2_2.b(u1.i_2.a(flipboard.core.R.string.report_author_alert_message, composer, 0), null, 0L, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (k0.p_2.I()) {
                k0.p_2.T()
            }
        }
    } as (k0.m_2, Int) -> Unit
}
