/*
 * Builds a user agent from the platform WebView default, stripped to ASCII, plus an app version
 * suffix computed once at construction. A null default or any thrown exception yields null.
 */
package app.info

import android.content.Context
import android.webkit.WebSettings
import java.text.Normalizer

class WebViewUserAgentProvider(private val context: Context, appConfigProvider: AppConfigProvider) : UserAgentProvider {

    /**
     * E.g. name "5.2", code 310 and tag "5.2.310d" in a debug build give "5.2/310,5.2.310d,
     * debug".
     */
    private val appAgentSuffix: String = buildString {
        append(appConfigProvider.getVersionName())
        append('/')
        append(appConfigProvider.getVersionCode())
        append(',')
        append(appConfigProvider.getVersionTag())
        if (appConfigProvider.isDebug()) {
            append(", debug")
        }
    }

    override fun getUserAgent(): String? = try {
        WebSettings.getDefaultUserAgent(context)?.let { ua ->
            // decompose accented letters, then drop every non-ASCII character
            val sanitizedAgent = nonAsciiPattern.replace(Normalizer.normalize(ua, Normalizer.Form.NFD), "")

            val existingSuffixBuilder = StringBuilder().append(sanitizedAgent).append(" Pagewave/").append(appAgentSuffix)
            // Adds ", Android" only when the sanitized default lacks it, so the result always
            // names the platform.
            if (!sanitizedAgent.contains("Android")) {
                existingSuffixBuilder.append(", Android")
            }

            existingSuffixBuilder.toString()
        }
    } catch (ignored: Exception) {
        null
    }

    companion object {
        private val nonAsciiPattern = Regex("[^\\p{ASCII}]")
    }

}
