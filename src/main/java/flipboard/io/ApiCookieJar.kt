/*
 * Holds cookies in memory for the two API hosts only; requests to either host get every stored
 * cookie, and requests elsewhere get none.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ApiCookieJar : CookieJar {
    var cookies: List<Cookie> = emptyList()
        private set

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isApiHost(url)) cookies else emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            // A new cookie replaces any stored one with the same name, domain and path; other
            // stored cookies are kept.
            this.cookies = this.cookies.filterNot { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            } + cookies
        }
    }

    private fun isApiHost(url: HttpUrl): Boolean =
            url.host == "prod.newsreader.example" || url.host == "staging.newsreader.example"
}
