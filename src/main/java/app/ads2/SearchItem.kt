/*
 * Sealed root for search entries, so a when over its subtypes can be exhaustive.
 */
package app.ads2

sealed class SearchItem
