/*
 * Searches the Flipboard service for feed sources and turns each API response into a
 * NetworkResult. getRemoteFeedSources runs every loader from buildLoaders concurrently on the IO
 * dispatcher and merges their outcomes. Each loader, like getRecommendedFilterSources, wraps its
 * response with convertResult, which turns any non-success into a generic error. addRssFeedSource
 * delegates instead to ResponseMapper with RssFeedExtractor, and getSourcesForUser reads a
 * session's sections without a network call.
 */
package app.customfeed

import network.ApiResult
import app.feed.ServiceType
import api.client.FlapService
import flipboard.service.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import mapping.ResponseMapper
import eb.RssFeed
import network.NetworkError
import network.NetworkResult

class SourcesRepository(private val flapService: FlapService) {
    /**
     * Each entry maps a query to source groups, and getRemoteFeedSources runs all of them, so
     * adding one here adds a parallel request and possibly one more group in the result.
     */
    private fun buildLoaders(): List<suspend (String) -> NetworkResult<FeedSourceGroups>> {
        return listOf(
            ::getFlipboardFeedSources,
            ::getFlipboardFeedSourcesAllSections,
        )
    }

    // Transforms the payload of a successful response; any other response becomes a generic error.
    private inline fun <T, R> convertResult(result: ApiResult<T, *>, transform: (T) -> R): NetworkResult<R> {
        // The failed result's own error details are discarded, so callers cannot tell failure
        // kinds apart.
        return if (result is ApiResult.Success) {
            NetworkResult.Success(transform(result.value))
        } else {
            NetworkResult.Error(NetworkError.Generic())
        }
    }

    private suspend fun getFlipboardFeedSources(query: String): NetworkResult<FeedSourceGroups> {
        return withContext(Dispatchers.IO) {
            // A null stream or null item list counts as empty, and Unknown sources are dropped
            // before grouping, so no Unknown group is ever formed.
            convertResult(flapService.searchCategoriesAggregate(query, 50)) { categoriesResult ->
                val sources = categoriesResult.stream?.flatMap { category ->
                    category.searchResultItems ?: emptyList()
                }?.map { result ->
                    result.toFeedSource()
                }?.filter { source ->
                    source.sourceType != FeedSourceType.Unknown
                } ?: emptyList()
                // For example, sources typed Topic, Topic and Magazine give two topic sources, one
                // magazine source, and empty profile and RSS lists.
                val grouped = sources.groupBy { source -> source.sourceType }
                FeedSourceGroups(
                    serviceId = ServiceType.flipboard,
                    topicSources = grouped[FeedSourceType.Topic] ?: emptyList(),
                    magazineSources = grouped[FeedSourceType.Magazine] ?: emptyList(),
                    profileSources = grouped[FeedSourceType.Profile] ?: emptyList(),
                    rssFeedSources = grouped[FeedSourceType.RssFeed] ?: emptyList(),
                )
            }
        }
    }

    private suspend fun getFlipboardFeedSourcesAllSections(query: String): NetworkResult<FeedSourceGroups> {
        return withContext(Dispatchers.IO) {
            // Only RssFeed sources are kept from up to 200 requested items, and the other group
            // lists are left to the constructor's defaults.
            convertResult(flapService.searchSectionItems(query, 200)) { itemsResult ->
                val rssFeeds = itemsResult.stream?.map { source ->
                    source.toFeedSource()
                }?.filter { source ->
                    source.sourceType == FeedSourceType.RssFeed
                } ?: emptyList()
                FeedSourceGroups(
                    serviceId = ServiceType.flipboard,
                    rssFeedSources = rssFeeds,
                )
            }
        }
    }

    suspend fun addRssFeedSource(feedUrl: String): NetworkResult<RssFeed?> {
        return withContext(Dispatchers.IO) {
            ResponseMapper.toNetworkResult(
                flapService.findOrAddRssFeed(feedUrl),
                /* transform = */ RssFeedExtractor,
            )
        }
    }

    suspend fun getRecommendedFilterSources(
        filterType: FilterType,
        magazineIds: List<String>,
    ): NetworkResult<List<FilteredFeedSource>> {
        return withContext(Dispatchers.IO) {
            // Every recommended item becomes a Topic filter source, and a null results list yields
            // an empty list.
            convertResult(flapService.getBoardFilters(magazineIds)) { result ->
                buildList {
                    result.results?.forEach { item ->
                        val filterSource = FeedSourceFilters.fromRecommendedItem(
                            item = item,
                            filterType = filterType,
                            sourceType = FeedSourceType.Topic,
                        )
                        add(filterSource)
                    }
                }
            }
        }
    }

    suspend fun getRemoteFeedSources(query: String): NetworkResult<List<FeedSourceGroups>> {
        return withContext(Dispatchers.IO) {
            // All loaders start before any is awaited, so their requests overlap, and awaitAll
            // rethrows if any loader throws.
            val loaders = buildLoaders().map { loader ->
                async { loader(query) }
            }

            val results = loaders.awaitAll()
            // Fails only when every loader failed; otherwise returns the successful groups.
            if (results.filterIsInstance<NetworkResult.Error<FeedSourceGroups>>().size == results.size) {
                NetworkResult.Error(
                    /* error = */ NetworkError.Generic(),
                )
            } else {
                NetworkResult.Success(
                    /* data = */ results.filterIsInstance<NetworkResult.Success<FeedSourceGroups>>().map { it.data },
                )
            }
        }
    }

    fun getSourcesForUser(user: UserSession): List<FeedSource> {
        // Cover stories sections are skipped, and sections whose conversion returns null are left
        // out.
        return user.sections.filterNot { section -> section.isCoverStoriesFeed }.mapNotNull { section ->
            section.sectionToFeedSource()
        }
    }
}
