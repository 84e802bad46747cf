/*
 * A parsed http(s) URL with the parts the app reads: host, registrable domain, path and query
 * parameters. parse() returns null for text that is not an http(s) URL.
 */
package net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ParsedUrl private constructor(private val url: HttpUrl) {

    fun host(): String = url.host

    fun getHost(): String = url.host

    fun pathSegments(): List<String> = url.pathSegments

    fun encodedPath(): String = url.encodedPath

    /** The registrable domain ("news.example.co.uk" → "example.co.uk"), else the host without "www.". */
    fun domain(): String = url.topPrivateDomain() ?: url.host.removePrefix("www.")

    fun getQueryParam(name: String): String? = url.queryParameter(name)

    override fun toString(): String = url.toString()

    override fun equals(other: Any?): Boolean = other is ParsedUrl && other.url == url

    override fun hashCode(): Int = url.hashCode()

    companion object {
        @JvmStatic
        fun parse(url: String?): ParsedUrl? = url?.trim()?.toHttpUrlOrNull()?.let { ParsedUrl(it) }
    }
}
