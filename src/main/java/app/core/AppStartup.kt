/*
 * Supplies no extra interceptors and an Application initializer that does nothing.
 */
package app.core

import android.app.Application
import okhttp3.Interceptor

object AppStartup {

    fun getInterceptors() : List<Interceptor> {
        return emptyList()
    }

    fun getInitializer(): (Application) -> Unit {
        return { }
    }
}
