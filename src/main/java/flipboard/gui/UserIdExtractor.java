package flipboard.gui;

import flipboard.model.SearchResultItem;

import functions.Function2;

class UserIdExtractor implements Function2<SearchResultItem, String> {
    final MentionTextWatcher watcher;

    UserIdExtractor(MentionTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public String apply(SearchResultItem value) {
        return value.userid;
    }
}
