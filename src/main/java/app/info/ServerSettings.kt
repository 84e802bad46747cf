/*
 * Server base URL and whether server tracing is forced on.
 */
package app.info

interface ServerSettings {

    fun getBaseUrl(): String

    fun isServerTracingEnabled(): Boolean

}
