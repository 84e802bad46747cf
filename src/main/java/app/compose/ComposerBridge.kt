package app.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs composable [content] from code that holds the [Composer] itself: the compiled form of
 * composable lambdas (classes implementing `(Composer, Int) -> Unit` and the like) that several
 * screens keep. A `@Composable () -> Unit` is a `(Composer, Int) -> Unit` once compiled.
 */
@Suppress("UNCHECKED_CAST")
fun Composer.renderComposable(content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, 0)
}
