@file:JvmName("UrlPaths")

package util

import android.webkit.MimeTypeMap
import java.net.URI

/** The path of [url] ("/a/b.gif" for "https://x.example/a/b.gif?s=1"), or the string itself when it isn't a URL. */
fun getUrlPath(url: String): String = try {
    URI(url).rawPath ?: url
} catch (e: Exception) {
    url.substringBefore('?').substringBefore('#')
}

/**
 * The file extension for [mimeType] when given and known, else the extension of [path]
 * (lower case, without the dot), or null.
 */
fun getFileExtension(mimeType: String?, path: String?): String? {
    if (mimeType != null) {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { return it }
    }
    val name = path?.substringAfterLast('/') ?: return null
    val dot = name.lastIndexOf('.')
    return if (dot >= 0 && dot < name.length - 1) name.substring(dot + 1).lowercase() else null
}
