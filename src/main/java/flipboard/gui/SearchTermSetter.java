/*
 * Stamps each result with the typed term, such as "@ann", so its token text becomes the split char
 * plus that term, which FLMentionEditText searches for.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;

import io.reactivex.rxjava3.functions.Consumer;
class SearchTermSetter implements Consumer<SearchResultItem> {
    final MentionTextWatcher watcher;
    final String searchTerm;

    SearchTermSetter(MentionTextWatcher watcher, String searchTerm) {
        this.watcher = watcher;
        this.searchTerm = searchTerm;
    }

    @Override
    public void accept(SearchResultItem item) {
        item.searchTerm = searchTerm;
    }
}
