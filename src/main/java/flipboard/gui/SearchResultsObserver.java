package flipboard.gui;

import flipboard.model.SearchResultItem;

import java.util.List;

import subscribers.ResultSubscriber;

class SearchResultsObserver extends ResultSubscriber<List<SearchResultItem>> {
    final MentionTextWatcher watcher;
    final CharSequence sequence;

    SearchResultsObserver(MentionTextWatcher watcher, CharSequence sequence) {
        this.watcher = watcher;
        this.sequence = sequence;
    }

    @Override
    public void onSuccess(List<SearchResultItem> results) {
        // it's possible that a new search has started before the previous data has retrieved
        // don't set the results if the edittext has different text than what was searched for
        if (sequence.equals(watcher.lastSequence)) {
            watcher.editText.setSearchResults(results);
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        watcher.editText.dismissDropDown();
    }
}
