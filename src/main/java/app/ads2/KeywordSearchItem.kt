/*
 * A SearchItem subtype carrying the keyword to search for.
 */
package app.ads2

class KeywordSearchItem(
        val keyword: String
) : SearchItem()
