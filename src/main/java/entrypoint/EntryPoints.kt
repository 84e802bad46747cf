package entrypoint

import android.content.Context
import dagger.hilt.android.internal.Contexts

/**
 * Looks up entry points from the component of the application that a [Context] belongs to.
 */
object EntryPoints {

    /**
     * Returns the [entryPoint] from the component of the application that [context] belongs to.
     */
    @JvmStatic
    fun <T> get(context: Context, entryPoint: Class<T>): T {
        return dagger.hilt.EntryPoints.get(Contexts.getApplication(context.applicationContext), entryPoint)
    }
}
