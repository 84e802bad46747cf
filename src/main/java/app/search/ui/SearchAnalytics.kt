/*
 * Central point for search analytics and search UI events. The eventBus carries SearchEvent values
 * between views: SuggestionsView reloads on Reset and TypeaheadView redraws on Results. Each log
 * method builds a UsageEvent with a fixed action in the search category, sets its fields, then
 * calls submit.
 */
package app.search.ui

import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent
import rx.ConflatedState

object SearchAnalytics {
    /**
     * Maps three SearchResultItem feed-type constants to short label strings; other feed types
     * have no entry.
     */
    val typeLabels = hashMapOf(
        SearchResultItem.FEED_TYPE_TOPIC to "topic",
        SearchResultItem.FEED_TYPE_PROFILE to "profile",
        SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    /**
     * Sealed so a `when` over events can cover every case. Reset and Opened carry no data, and
     * Results carries the items together with the query that produced them.
     */
    sealed class SearchEvent {
        class Results(val searchResultItems: List<SearchResultItem>, val query: String) : SearchEvent()
        class Reset : SearchEvent()
        class Opened : SearchEvent()
    }

    /**
     * Shared by every search view that observes it; each observer filters for the event types it
     * cares about.
     */
    val eventBus = ConflatedState<SearchEvent>()

    /** Logs entering the search bar. */
    fun logSearchBarEntered() {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.enter_bar,
            UsageEvent.EventCategory.search)
        // No fields are set; the action and category alone identify this event.
        usageEvent.submit()
    }

    /**
     * Logs receiving search results. Reported values:
     *
     * `search_term` - The search term entered
     *
     * `item_why` - How the search term was entered
     *
     * `number_items` - The number of items received
     *
     * `item_type` - The type of search results
     *
     * `top_result_offered` - Whether a top result was offered
     *
     * `nav_from` - The view leading to the search results
     *
     * `time_spent` - The time spent in the search results UI
     *
     * `success` - Whether the search succeeded
     *
     */
    fun logSearchReceived(searchTerm: String,
                          userInput: String,
                          numberItems: Int,
                          searchType: String,
                          topResultOffered: Int,
                          navFrom: String,
                          timeSpent: Long,
                          success: Int
    ) {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.receive,
            UsageEvent.EventCategory.search)
        // Each set call attaches one field to this event, and submit is called only after all of
        // them.
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        usageEvent.set(UsageEvent.CommonEventData.number_items, numberItems)
        usageEvent.set(UsageEvent.CommonEventData.item_type, searchType)
        usageEvent.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.submit()
    }

    /**
     * Log interactions with the search UI. Reported values:
     *
     * `type` - The type of interaction, e.g. `clear_search_history`
     */
    fun logSearchInteraction(searchTerm: String?, userInput: String?, type: String) {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.interact,
            UsageEvent.EventCategory.search)
        // Both of these may be null; clearRecentSearches passes null for both.
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        usageEvent.submit()
    }

    /**
     * Log selection of an item in the search results. Reported values:
     *
     * `search_term` - The search term entered
     *
     * `item_why` - How the search term was entered
     *
     * `type` - The `feedType` of the selected item
     *
     * `item_id` - The position of the item in the results
     *
     * `section_id` - The `remoteid` of the selected item
     *
     * `top_result_selected` - Whether the top result was selected
     *
     * `nav_from` - The view leading to the search results
     *
     * `time_spent` - The time spent in the search results UI
     */
    fun logSearchNavigated(searchTerm: String,
                           userInput: String,
                           itemId: Int,
                           item: SearchResultItem,
                           topResultSelected: Int,
                           navFrom: String,
                           timeSpent: Long
    ) {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.navigate,
            UsageEvent.EventCategory.search)
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        // type and section_id come straight from the selected item, while itemId is its position
        // as given by the caller.
        usageEvent.set(UsageEvent.CommonEventData.type, item.feedType)
        usageEvent.set(UsageEvent.CommonEventData.item_id, itemId)
        usageEvent.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        usageEvent.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        usageEvent.submit()
    }
}
