/*
 * Decides whether a feed item may be shown near an ad. The item's text fields are matched against
 * a per-language regex, and its source domain and URL against a domain list, both taken from
 * `BrandSafetyKeys`. Results are cached per item id and ad in a map guarded by the object's
 * monitor. `isBrandSafe` reads the cache, then locks the item and reads the cache again before
 * computing, so concurrent callers holding the same item object share one computation.
 * `filterBrandSafe` and the two group helpers build on `isBrandSafe`.
 */
package flipboard.util

import android.os.SystemClock
import android.util.Log
import app.ads2.EmptySearchItem
import app.ads2.KeywordSearchItem
import app.ads2.SearchItem
import app.util.subscribeOnComputation
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.regex.Pattern

object BrandSafetyChecker {
    /** This object, for callers that write `BrandSafetyChecker.instance.x(..)`. */
    val instance: BrandSafetyChecker get() = this

    private val logger = FlipLog.create("brand safety")
    /**
     * Maps item id to per-ad results; nothing ever clears it. The key does not include
     * `brandSafetyKeys`, so a stored result is returned whatever keys later calls pass.
     */
    private val keywordCache = hashMapOf<String, Map<Ad, Boolean>>()

    private fun checkIsBrandSafe(item: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        val startTime = SystemClock.elapsedRealtime()
        // Only the first tag of a comma-separated list is used, so "de,en" selects "de". A null
        // language falls back to "en".
        val language = item.language?.split(",")?.firstOrNull() ?: "en"
        val brandSafetyPattern = brandSafetyKeys.getRegexForLanguage(language)
        val searchTextList = getStringsToCheck(item)

        // With no pattern for the language, no keyword check happens and only the domains below
        // are checked. The first matching string ends the check with false.
        searchTextList.forEach { searchText ->
            val unsafeKeyword = brandSafetyPattern?.let { findUnsafeKeyword(searchText, it) } ?: EmptySearchItem()
            if (unsafeKeyword is KeywordSearchItem) {
                logger.debug { "Brand unsafe keyword:  \"${unsafeKeyword.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                logger.debug { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                return false
            }
        }
        brandSafetyKeys.domains.forEach { domain ->
            listOfNotNull(item.sourceDomain, item.sourceURL).forEach { url ->
                if (url.contains(domain, ignoreCase = true)) {
                    logger.debug { "Brand unsafe domain: $domain in item ${item.title}" }
                    logger.debug { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                    return false
                }
            }
        }
        logger.debug { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
        return true
    }

    @Synchronized
    private fun cacheResult(itemId: String, ad: Ad, result: Boolean) {
        // Builds a new inner map with this pair added, replacing any earlier result for the same
        // ad.
        keywordCache[itemId] = (keywordCache[itemId] ?: emptyMap()) + mapOf(ad to result)
    }

    @Synchronized
    private fun getCachedResult(itemId: String, ad: Ad) = keywordCache[itemId]?.get(ad)

    private fun getStringsToCheck(feedItem: FeedItem) = feedItem.run {
        val relatedTopicsTitles = relatedTopics.mapNotNull { it.title }
        val relatedProfilesTitles = sectionLinks?.filter { it.feedType == "profile" }?.mapNotNull { it.title }
                ?: emptyList()
        val relatedTitles = relatedTopicsTitles + relatedProfilesTitles

        // Each item field is cut to its first 300 characters, so a keyword appearing only after
        // that point is not found. Related titles are checked at full length.
        val elementsToCheck = listOfNotNull(title, plainText, strippedExcerptText, sourceURL, authorDisplayName, captionText).map { it.take(300) }
        relatedTitles + elementsToCheck
    }

    private fun findUnsafeKeyword(text: String, brandSafetyRegex: Pattern): SearchItem =
            brandSafetyRegex.matcher(text).let {
                if (it.find()) {
                    KeywordSearchItem(it.group())
                } else {
                    EmptySearchItem()
                }
            }


    fun isBrandSafe(item: FeedItem, ad: Ad, brandSafetyKeys: BrandSafetyKeys): Boolean {
        // An item without an id counts as unsafe, and that result is not cached.
        val itemId = item.id ?: return false
        // Check the cache first to avoid synchronization if possible
        getCachedResult(itemId, ad)?.let { return it }

        // Locks on the item object itself, so only threads passing the same instance wait on each
        // other.
        synchronized(item) {
            // Another thread might have generated the result for us, check the cache
            // If it isn't in the cache generate the result ourselves and cache it
            return getCachedResult(itemId, ad) ?: checkIsBrandSafe(item, brandSafetyKeys).also {
                cacheResult(itemId, ad, it)
            }
        }
    }

    /**
     * Each item is checked on the computation scheduler, so items run concurrently. The first
     * unsafe item fails the merged Completable with `IllegalArgumentException`, and an empty list
     * completes at once.
     */
    fun filterBrandSafe(items: List<FeedItem>, ad: Ad, brandSafetyKeys: BrandSafetyKeys): Completable = Completable.merge(
            items.map {
                Observable.just(it).subscribeOnComputation()
                        .doOnNext {
                            if (!isBrandSafe(it, ad, brandSafetyKeys)) {
                                throw IllegalArgumentException("Blacklisted string has been found")
                            }
                        }
                        .ignoreElements()
            }
    )

    /**
     * Uses the first item in the preceding group that has an ad, and that item's own ad holder
     * keys.
     */
    fun isBrandSafeAfterPrecedingAd(item: FeedItem, precedingGroup: Group?) =
            // Without a preceding group, an ad in it or its brand safety keys there is nothing to check against
            precedingGroup?.items?.firstOrNull { it.flintAd != null }?.let { adItem ->
                adItem.flintAd?.let { ad ->
                    adItem.adHolder?.brandSafetyKeys?.let { keys -> isBrandSafe(item, ad = ad, brandSafetyKeys = keys) }
                }
            } ?: true

    fun isBrandSafeWithGroup(item: FeedItem, precedingGroup: Group?) =
            // Without a preceding group, an ad on the item or its brand safety keys there is nothing to check against
            precedingGroup?.run {
                // The item's own ad is checked against every item in the preceding group. `all`
                // stops at the first unsafe one, and a group with no items gives true.
                item.flintAd?.let { ad ->
                    item.adHolder?.brandSafetyKeys?.let { keys ->
                        items.all { isBrandSafe(it, ad = ad, brandSafetyKeys = keys) }
                    } ?: true
                } ?: true
            } ?: true
}
