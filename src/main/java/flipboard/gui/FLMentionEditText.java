/*
 * Tokenized text field for @-mentions. Typing '@' followed by letters or digits starts a profile
 * search through MentionTextWatcher, and its results fill the SearchResultAdapter drop-down via
 * setSearchResults. Picking a result, or calling addMention, stores a SearchResultItem as a token
 * drawn as a red "@title" label. getMentions and getStrippedText find each token as the split
 * character followed by the item's searchTerm, and turn tokens back into titles and mention
 * ranges. Searches start only after watchMentions is called, and the adapter is created only when
 * attrs is non-null.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import app.ads2.CrashlyticsLogger;
import app.comments.CommentReplyState;
import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Edit text that allows tokenized entries, and
 * has functions for determining the mentioned users
 */
public class FLMentionEditText extends TokenCompleteTextView {
    static Pattern MENTION_PATTERN = Pattern.compile(".*(@[a-zA-Z0-9]+)$");

    /**
     * Set only in init, and only when attrs is non-null; setSearchResults fills it.
     */
    private SearchResultAdapter adapter;

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        AgentInfoHolder.applyPaintDefaults(getPaint());
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
            String fontWeight = array.getString(R.styleable.FLTextView_fontweight);
            // Without an explicit fontweight, android:textStyle decides: its raw value "0x1"
            // (bold) or "0x3" (bold|italic) picks the bold font, and anything else picks normal.
            if (fontWeight == null) {
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                fontWeight = textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3")) ? "bold" : "normal";
            }
            // The font lookup goes through FlipboardManager, which is skipped in the layout editor
            // preview.
            if ( ! isInEditMode()) {
                setTypeface(FlipboardManager.getFlipboardManager().getFontByName(fontWeight));
            }

            String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            // Integer.decode accepts both decimal and "0x"-prefixed values, and a missing
            // attribute starts from 0.
            int inputType = s == null ? 0 : Integer.decode(s);
            // always a text input
            inputType |= InputType.TYPE_CLASS_TEXT;
            setInputType(inputType);

            array.recycle();
            adapter = new SearchResultAdapter(getContext());
            setAdapter(adapter);
        }

        // Each result object can be added as a token only once.
        allowDuplicates(false);
        // getMentions and getStrippedText search for this same character in front of each token's
        // searchTerm.
        setSplitChar('\u26a1');
        setDeletionStyle(TokenCompleteTextView.TokenDeletionStyle.PartialCompletion);
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back from the character before the cursor to the nearest '@', so the
                // completion starts at the '@'. With "hi @bo" and cursor 6 it checks 'o' and 'b',
                // then stops at index 3. With no '@' the walk ends at index 0, which is returned
                // without being checked.
                int i = cursor - 1;
                while (i > 0 && text.charAt(i) != '@') {
                    i -= 1;
                }
                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // The token always ends at the cursor, so text after the cursor never becomes part
                // of the completion.
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // A trailing space separates the finished token from whatever is typed next.
                return text + " ";
            }
        });

        setLongClickable(true);
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }

    @Override
    protected View getViewForObject(Object object) {
        Context context = getContext();
        FLStaticTextView view = new FLStaticTextView(context);
        view.setTextColor(AndroidUtils.getColorById(context, R.color.brand_red));
        // The object must be a SearchResultItem or this cast throws.
        view.setText("@" + ((SearchResultItem) object).title);
        return view;
    }

    /**
     * Simulates a token entry for the specified user, regardless of what is currently typed
     *
     * @param userid the userid of the user to add
     * @param name   the name to display for the user
     */
    public void addMention(String userid, String name) {
        SearchResultItem searchResult = new SearchResultItem();
        // searchTerm is set to the name, so getMentions later looks for the split char followed by
        // the name.
        searchResult.searchTerm = name;
        searchResult.title = name;
        searchResult.userid = userid;
        addObject(searchResult, name);
    }

    /**
     * Removes every mention token (and its text), keeping the rest of what was typed
     */
    public void clearMentions() {
        for (Object mention : getObjects()) {
            removeObject(mention);
        }
    }

    /**
     * Watches for mention searches and updates the search results for the specified source
     *
     * @param source the source type to search for
     */
    public void watchMentions(final Context context, final String source, final CommentReplyState replyState) {
        addTextChangedListener(new MentionTextWatcher(this, source, replyState, context));
    }

    /**
     * Resolves the mentionable objects to the specified MentionLink format for saving with the
     * current text
     *
     * @return the list of data about inserted mentions
     */
    public List<MentionLink> getMentions() {
        // Each loop pass rewrites this trimmed copy, so later indexOf calls see earlier tokens
        // already replaced by their titles. Each start offset therefore counts earlier mentions at
        // their title length.
        String text = getText().toString().trim();
        List<Object> timespans = getObjects();
        List<MentionLink> mentions = new ArrayList<>(timespans.size());
        for (Object timespan : timespans) {
            int[] range = new int[2];
            SearchResultItem result = (SearchResultItem) timespan;
            String searchTerm = "\u26a1" + result.searchTerm;
            // Offset of this token's split char in the partly converted text, or -1 when it is
            // missing.
            range[0] = text.indexOf(searchTerm);
            // text with all tokens replaced with the actual text above
            text = text.replace(searchTerm, result.title);
            // The second entry is the title's length, not an end offset: title "Ann" found at
            // offset 4 yields {4, 3}.
            range[1] = result.title.length();
            // Tokens that can't be located are logged instead of returned, so the list can be
            // shorter than getObjects().
            if (range[0] >= 0 && range[1] <= text.length()) {
                mentions.add(new MentionLink(result.userid, range));
            } else {
                CrashlyticsLogger.logException(new RuntimeException("Invalid text location for mention"), "Full text was '" + text + "'\nsearchResult title was '" + result.title + "'");
            }
        }
        return mentions;
    }

    public String getStrippedText() {
        String text = getText().toString();
        for (Object object : getObjects()) {
            SearchResultItem resultItem = (SearchResultItem) object;
            // Same replacement as getMentions, but on the untrimmed text: the split char plus
            // "@ann" becomes "Ann" when the title is "Ann".
            text = text.replace("\u26a1" + resultItem.searchTerm, resultItem.title);
        }
        return text;
    }

    @Override
    public void invalidate() {
        try {
            super.invalidate();
        } catch (IndexOutOfBoundsException ignored) {
            // index errors during redraw are ignored
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears focus first, and the key still goes on to the normal pre-IME handling.
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setSearchResults(List<SearchResultItem> results) {
        adapter.clear();
        // A null list means results are pending, so the drop-down shows a single loading item
        // instead.
        if (results == null) {
            SearchResultItem loadingResult = new SearchResultItem();
            loadingResult.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.addItem(loadingResult);
        } else {
            adapter.addAllItems(results);
        }
        // The drop-down opens in both cases.
        showDropDown();
    }
}
