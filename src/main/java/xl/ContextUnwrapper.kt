package xl

import android.content.Context

/** Hands out the Context a provider module holds; a module must hold one. */
object ContextUnwrapper {
    @JvmStatic
    fun unwrap(context: Context?): Context =
        checkNotNull(context) { "Cannot return null from a non-@Nullable @Provides method" }
}
