package util

import java.net.URLDecoder

/** Decodes a url-encoded (%xx, '+') string as UTF-8. */
fun urlDecode(value: String): String = URLDecoder.decode(value, "UTF-8")
