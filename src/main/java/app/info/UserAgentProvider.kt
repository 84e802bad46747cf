/*
 * Supplies the user agent string, or null when it cannot be built.
 */
package app.info

interface UserAgentProvider {

    fun getUserAgent(): String?

}
