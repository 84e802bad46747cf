/*
 * URL helpers: percent-encoding of query values (UTF-8), host extraction for display, and the
 * deflate used for compressed request bodies.
 */
package app.util

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

object UrlEncoder {

    @JvmStatic
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun decode(value: String?): String? = value?.let {
        try {
            URLDecoder.decode(it, "UTF-8")
        } catch (e: IllegalArgumentException) {
            it
        }
    }

    /** The host of [url], or null when it has none. */
    @JvmStatic
    fun getHost(url: String?): String? = url?.let { Uri.parse(it.trim()).host }

    @JvmStatic
    fun extractHost(url: String?): String? = getHost(url)

    /** The host without a leading "www.", for showing next to an item; the url itself when it has no host. */
    @JvmStatic
    fun getDisplayHost(url: String?): String? {
        val host = getHost(url) ?: return url
        return host.removePrefix("www.")
    }

    @JvmStatic
    fun deflate(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        try {
            DeflaterOutputStream(out, deflater).use { it.write(data) }
        } finally {
            deflater.end()
        }
        return out.toByteArray()
    }
}
