/*
 * Holds one in-memory cookie list, saved from and sent to only two fixed hosts and the host of the
 * configured base URL.
 */
package api.client

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SessionCookieJar : CookieJar {
    /**
     * Cookies saved from production host responses.
     */
    private var cookies: List<Cookie> = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isProductionHost(url)) {
            // An incoming cookie replaces any stored one with equal name, domain and path, e.g.
            // stored [a, b] plus received [b] gives [a, new b].
            this.cookies = this.cookies.filterNot { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            } + cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isProductionHost(url)) cookies else emptyList()
    }

    private fun isProductionHost(url: HttpUrl): Boolean {
        return url.host == "prod.service.example" || url.host == "staging.service.example" ||
            url.host == flipboard.service.BaseUrlSettings.baseUrl.toHttpUrlOrNull()?.host
    }
}
