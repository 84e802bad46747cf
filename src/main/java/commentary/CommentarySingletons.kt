/*
 * Holds eleven composable lambdas for the commentary screen. Each is built once, when the object
 * is initialized, by composableLambdaInstance and then reused on every composition rather than
 * allocated again. The first three take a LazyItemScope receiver, so they fit lazy-list item
 * slots: a loading label, a 48 dp gap and a reply prompt. The rest take only a composer and a
 * changed mask, and render either the comment icon or a single dialog text. Every lambda runs in
 * the same order: test the changed mask for skipping, open a trace section if tracing is on,
 * render, then close the section.
 */
package commentary

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.renderComposable
import typography.TextStyles

// Composable lambdas of the commentary screen, created once and shared.
object CommentarySingletons {
    /**
     * Lazy-item loading label. The numeric key is passed both to composableLambdaInstance and to
     * traceEventStart, so the two must stay equal, and the key must differ from the other lambdas'
     * keys.
     */
    val lambda_1: ComposableLambda = composableLambdaInstance(609502557, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            // Reached only when changed & 0x51 equals 16 and the composer reports skipping. With
            // changed = 16 the mask gives 16 and the item may skip. With changed = 17 it gives 17
            // because bit 0 is set, and with changed = 80 it gives 80 because 0x40 is set. In both
            // of those cases the body runs.
            composer.skipToGroupEnd()
        } else {
            // Guarded by isTraceInProgress so the trace calls do nothing when no trace is being
            // recorded; the matching traceEventEnd below is guarded the same way.
            if (isTraceInProgress()) {
                // The text argument only labels the section in trace tools and has no effect on
                // what is rendered.
                traceEventStart(609502557, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-1.<anonymous> (CommentaryPresenter.kt:349)")
            }
            // Built before the render block; the 32 dp top padding matches the one lambda_3 gives
            // its prompt.
            val modifier = Modifier.padding(top = 32.dp)
            // Draws the loading string in the text_primary_reverse color with the LoadingText
            // style.
            composer.renderComposable {
                Text(stringResource(flipboard.core.R.string.loading), modifier,
                        colorResource(com.flipboard.ui.core.R.color.text_primary_reverse), style = TextStyles.LoadingText.style())
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Lazy-item spacer. It uses the same key pairing and the same 0x51 skip test as lambda_1, but
     * it has no text or color.
     */
    val lambda_2: ComposableLambda = composableLambdaInstance(-1549653394, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1549653394, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-2.<anonymous> (CommentaryPresenter.kt:553)")
            }
            // Only a height is set, so the Spacer adds 48 dp of vertical room at its place in the
            // list and takes no width.
            composer.renderComposable { Spacer(Modifier.height(48.dp)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Lazy-item reply prompt, drawn in the same reverse color as the loading label but with the
     * ReplyPrompt style.
     */
    val lambda_3: ComposableLambda = composableLambdaInstance(1573622546, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1573622546, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-3.<anonymous> (CommentaryPresenter.kt:558)")
            }
            // full-size container with the reply prompt centered in it
            composer.renderComposable {
                // TopCenter alignment centers the prompt horizontally only; the prompt sits 32 dp
                // below the top of the box, not in its vertical middle.
                Box(Modifier.fillMaxSize()) {
                    Text(stringResource(flipboard.core.R.string.type_your_reply_initial),
                            Modifier.padding(top = 32.dp).align(Alignment.TopCenter),
                            colorResource(com.flipboard.ui.core.R.color.text_primary_reverse), style = TextStyles.ReplyPrompt.style())
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Zero-argument lambdas use the 0xb mask instead. With changed = 2 the mask gives 2 and the
     * call may skip. With changed = 3 it gives 3 because bit 0 is set, and with changed = 10 it
     * gives 10, so in both of those cases the body runs.
     */
    val lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(-1542574183, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1542574183, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-4.<anonymous> (CommentaryPresenter.kt:593)")
            }
            composer.renderComposable {
                // The tint paints the drawable white whatever its own colors are; commentIcon
                // below returns this same instance each time it is read.
                Icon(painterResource(flipboard.core.R.drawable.ic_blnc_comment), "", tint = Color.White)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Dialog text for are_you_sure. lambda_8 and lambda_10 render the same string, but each has
     * its own instance and key, so editing one leaves the others unchanged.
     */
    val lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(590573528, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(590573528, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-5.<anonymous> (CommentaryPresenter.kt:718)")
            }
            // No modifier or style is passed, so the Text takes its style from the surrounding
            // theme and LocalTextStyle.
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.are_you_sure)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Dialog message for removing a comment. It uses the same skip and trace steps as lambda_5 and
     * differs only in key and string resource.
     */
    val lambda_6: (Composer, Int) -> Unit = composableLambdaInstance(1491641463, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1491641463, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-6.<anonymous> (CommentaryPresenter.kt:721)")
            }
            // Like lambda_5, this text takes its style and color from the surrounding theme.
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.remove_comment_alert_message)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Dialog title for the toxic-comment confirmation. Its key is separate from the other dialog
     * lambdas.
     */
    val lambda_7: (Composer, Int) -> Unit = composableLambdaInstance(634388544, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(634388544, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-7.<anonymous> (CommentaryPresenter.kt:747)")
            }
            // Rendered as plain Text, so any title emphasis has to come from the dialog that hosts
            // this slot.
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.toxic_comment_confirmation_title)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Same body as lambda_5 with its own key; keep the two in step if the are_you_sure text is
     * meant to look the same in both places.
     */
    val lambda_8: (Composer, Int) -> Unit = composableLambdaInstance(-439735213, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-439735213, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-8.<anonymous> (CommentaryPresenter.kt:771)")
            }
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.are_you_sure)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Dialog message for blocking a user.
     */
    val lambda_9: (Composer, Int) -> Unit = composableLambdaInstance(-270483628, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-270483628, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-9.<anonymous> (CommentaryPresenter.kt:774)")
            }
            // The string resource is resolved on each composition, so it follows the current
            // locale.
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.block_user_alert_message)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * A third copy of the are_you_sure text, with a key distinct from lambda_5 and lambda_8.
     */
    val lambda_10: (Composer, Int) -> Unit = composableLambdaInstance(-1218710303, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1218710303, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-10.<anonymous> (CommentaryPresenter.kt:793)")
            }
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.are_you_sure)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Dialog message for reporting an author, the last of the dialog text lambdas.
     */
    val lambda_11: (Composer, Int) -> Unit = composableLambdaInstance(-317642368, false) { composer: Composer, changed: Int ->
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-317642368, changed, -1,
                        "com.flipboard.commentary.ComposableSingletons\$CommentaryPresenterKt.lambda-11.<anonymous> (CommentaryPresenter.kt:796)")
            }
            // Uses the same default-styled Text as the other dialog lambdas, with the
            // report_author_alert_message resource.
            composer.renderComposable { Text(stringResource(flipboard.core.R.string.report_author_alert_message)) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /** The icon of the new-comment button. */
    val commentIcon: (Composer, Int) -> Unit
        get() = lambda_4
}
