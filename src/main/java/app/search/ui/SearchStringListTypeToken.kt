/*
 * Gson type token that carries the generic type List<String>, which a plain class literal cannot
 * express.
 */
package app.search.ui

import com.google.gson.reflect.TypeToken

class SearchStringListTypeToken internal constructor() : TypeToken<List<String>>()
