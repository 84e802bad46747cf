/*
 * Text watcher behind FLMentionEditText.watchMentions that turns a typed '@name' before the cursor
 * into a profile search. For the "flipboard" source it matches the text up to the cursor and shows
 * a loading row when no drop-down is open. It then merges reply-state mentions with server profile
 * results, stamps each with the typed term, and hands the list to SearchResultsObserver.
 * lastSequence is the shared state that SearchResultsObserver compares against to drop results
 * from outdated searches.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;

import app.comments.CommentReplyState;

import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;

import scheduler.MainThreadScheduler;

import io.reactivex.rxjava3.core.Observable;

import java.util.regex.Matcher;

class MentionTextWatcher extends SimpleTextWatcher {
    final FLMentionEditText editText;
    final String source;
    final CommentReplyState replyState;
    final Context context;
    /**
     * Text up to the cursor at the latest edit, written on each edit for the "flipboard" source.
     */
    CharSequence lastSequence;

    MentionTextWatcher(FLMentionEditText editText, String source, CommentReplyState replyState, Context context) {
        this.editText = editText;
        this.source = source;
        this.replyState = replyState;
        this.context = context;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Any other source, including null, does nothing.
        if (source != null && source.equals("flipboard")) {
            // the text up to the cursor is read from the edit text itself
            lastSequence = editText.getText().subSequence(0, editText.getSelectionEnd());

            Matcher matcher = FLMentionEditText.MENTION_PATTERN.matcher(lastSequence);
            if (matcher.matches()) {
                // Search for the typed token
                if ( ! editText.isPopupShowing()) {
                    // Provide loading state in cases of updating the text before an event finishes
                    editText.setSearchResults(null);
                }

                String searchTerm = matcher.group(1);
                // Reply-state matches come first, then server profiles. distinctUntilChanged on
                // userid drops a result only when it repeats the userid of the one right before
                // it. The search runs on the IO scheduler and the list arrives all at once.
                FlipboardManager.getFlipboardManager().getAccountService()
                        .searchSectionsByType(searchTerm, "profile")
                        .flatMap(new SearchResultsMapper(this))
                        .startWith(replyState == null? Observable.<SearchResultItem>empty() : replyState.searchMentions(context, searchTerm))
                        .distinctUntilChanged(new UserIdExtractor(this))
                        .doOnNext(new SearchTermSetter(this, searchTerm))
                        .toList()
                        .subscribeOn(MainThreadScheduler.ioScheduler())
                        .subscribe(new SearchResultsObserver(this, lastSequence));
            }
        }
    }

}
