package entrypoint

import android.content.Context
import ml.EntryPointLookup
import ql.ApplicationContexts

/**
 * Looks up entry points from the component of the application that a [Context] belongs to.
 */
object EntryPoints {

    /**
     * Returns the [entryPoint] from the component of the application that [context] belongs to.
     */
    @JvmStatic
    fun <T> getEntryPoint(context: Context, entryPoint: Class<T>): T {
        return EntryPointLookup.get(ApplicationContexts.getApplication(context.applicationContext), entryPoint)
    }
}
