/*
 * Flattens one section search response into a stream of its SearchResultItems, which
 * MentionTextWatcher's chain then merges, de-duplicates and tags.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;
class SearchResultsMapper implements Function<SectionSearchResponse, Observable<SearchResultItem>> {
    final MentionTextWatcher watcher;

    SearchResultsMapper(MentionTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public Observable<SearchResultItem> apply(SectionSearchResponse sectionSearchResponse) {
        return Observable.fromIterable(sectionSearchResponse.searchResultItems);
    }
}
