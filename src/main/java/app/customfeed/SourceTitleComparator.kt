/*
 * Orders filtered feed sources by title, using the titles' natural ordering.
 */
package app.customfeed

class SourceTitleComparator : Comparator<FilteredFeedSource> {
    override fun compare(o1: FilteredFeedSource, o2: FilteredFeedSource) =
        compareValues(o1.title, o2.title)
}
