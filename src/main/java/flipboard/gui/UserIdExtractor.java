/*
 * Supplies the userid as the comparison key for distinctUntilChanged, so adjacent results for the
 * same user collapse into one.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;

import io.reactivex.rxjava3.functions.Function;
class UserIdExtractor implements Function<SearchResultItem, String> {
    final MentionTextWatcher watcher;

    UserIdExtractor(MentionTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public String apply(SearchResultItem value) {
        return value.userid;
    }
}
