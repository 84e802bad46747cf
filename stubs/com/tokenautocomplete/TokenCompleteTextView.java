/*
 * A stand-in for the token-autocomplete view library (it can't be had here): a
 * MultiAutoCompleteTextView that turns picked completions into "tokens". A token is the split char
 * followed by the text that was typed for it (or given to addObject); it carries its object and is
 * drawn as the view getViewForObject makes for that object. getObjects lists the objects of the
 * tokens still in the text, in order; a token whose text gets edited is dropped.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends AppCompatMultiAutoCompleteTextView {

    /** What backspace does to a token. */
    public enum TokenDeletionStyle {
        /** The token goes away with its text. */
        Clear,
        /** The token turns back into the text that was typed for it. */
        PartialCompletion,
        /** The token turns into its completion text. */
        ToString
    }

    private char splitChar = ',';
    private boolean allowDuplicates = true;
    private TokenDeletionStyle deletionStyle = TokenDeletionStyle.Clear;
    private Tokenizer tokenizer;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    completeWith((T) item);
                }
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dropBrokenTokens(s);
            }
        });
    }

    /** The object for text typed without picking a completion (null: no token). */
    protected abstract T defaultObject(String completionText);

    /** The view a token of [object] is drawn as. */
    protected abstract View getViewForObject(T object);

    public void allowDuplicates(boolean allow) {
        this.allowDuplicates = allow;
    }

    public void setSplitChar(char splitChar) {
        this.splitChar = splitChar;
    }

    public void setDeletionStyle(TokenDeletionStyle deletionStyle) {
        this.deletionStyle = deletionStyle;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        this.tokenizer = tokenizer;
    }

    /** Replaces what was typed for the current token with a token for [object]. */
    @Override
    protected void replaceText(CharSequence text) {
        // Completions become tokens in the item click listener; the plain text is not put in.
    }

    private void completeWith(T object) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        int end = getSelectionEnd();
        int start = tokenizer != null ? Math.max(tokenizer.findTokenStart(text, end), 0) : 0;
        String typed = text.subSequence(start, end).toString();
        insertToken(object, typed, start, end);
    }

    /** Adds a token for [object] showing [sourceText], at the cursor. */
    public void addObject(T object, CharSequence sourceText) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        int at = Math.max(getSelectionEnd(), 0);
        insertToken(object, sourceText != null ? sourceText.toString() : String.valueOf(object), at, at);
    }

    private void insertToken(T object, String sourceText, int start, int end) {
        Editable text = getText();
        if (text == null || (!allowDuplicates && getObjects().contains(object))) {
            return;
        }
        String tokenText = splitChar + sourceText;
        text.replace(start, end, tokenText + " ");
        TokenSpan span = new TokenSpan(object, tokenText, getViewForObject(object));
        text.setSpan(span, start, start + tokenText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(start + tokenText.length() + 1, text.length()));
        dismissDropDown();
    }

    /** The objects of the tokens in the text, in text order. */
    @SuppressWarnings("unchecked")
    public List<T> getObjects() {
        final Editable text = getText();
        List<T> objects = new ArrayList<>();
        if (text == null) {
            return objects;
        }
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        for (TokenSpan span : spans) {
            objects.add((T) span.object);
        }
        return objects;
    }

    /** Removes the token(s) of [object] and their text. */
    public void removeObject(T object) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            if (span.object == object || (span.object != null && span.object.equals(object))) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                if (start >= 0 && end >= start) {
                    text.delete(start, end);
                }
            }
        }
    }

    private void dropBrokenTokens(Editable text) {
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start < 0 || end < start || !text.subSequence(start, end).toString().equals(span.text)) {
                text.removeSpan(span);
                if (deletionStyle == TokenDeletionStyle.Clear && start >= 0 && end >= start) {
                    text.delete(start, end);
                }
            }
        }
    }

    /** Draws a token's view in place of its text. */
    private static final class TokenSpan extends ReplacementSpan {
        final Object object;
        final String text;
        private final View view;

        TokenSpan(Object object, String text, View view) {
            this.object = object;
            this.text = text;
            this.view = view;
        }

        private void measureView() {
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            measureView();
            if (fm != null) {
                Paint.FontMetricsInt own = paint.getFontMetricsInt();
                int height = Math.max(view.getMeasuredHeight(), own.descent - own.ascent);
                fm.descent = own.descent;
                fm.ascent = fm.descent - height;
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, bottom - view.getMeasuredHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }
}
