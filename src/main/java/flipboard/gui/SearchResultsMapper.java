package flipboard.gui;

import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;

import reactive.Observable;

import functions.Function2;

class SearchResultsMapper implements Function2<SectionSearchResponse, Observable<SearchResultItem>> {
    final MentionTextWatcher watcher;

    SearchResultsMapper(MentionTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public Observable<SearchResultItem> apply(SectionSearchResponse sectionSearchResponse) {
        return Observable.fromIterable(sectionSearchResponse.searchResultItems);
    }
}
