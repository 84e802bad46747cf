/*
 * Search input with an optional clear button drawn as the right compound drawable. A text watcher
 * shows the button whenever the field has text and hides it when the field is empty. The view
 * registers itself as its own touch listener: a press inside the button area swaps in the pressed
 * icon, and a later event there clears the text. Listeners set from outside are kept as a delegate
 * and called after that check, so they can't replace the clear behaviour. Font, icon set and
 * whether the button appears come from layout attributes read once at construction.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import app.util.AgentInfoHolder;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FLSearchEditText extends AppCompatEditText implements TextDisplay, View.OnTouchListener {

    private Drawable clearDrawable;
    private Drawable clearPressedDrawable;
    /**
     * Gap between the text and the clear icon, also added to the icon height when onTouch decides
     * vertical hits.
     */
    private final int iconPadding;
    /**
     * Picks the input_clear icon pair instead of icon_clear, and only matters before the icons are
     * first loaded.
     */
    private boolean inverted;
    private boolean showClearButton;
    private View.OnTouchListener delegateTouchListener;

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before initialize, which may already draw the icon using this padding.
        iconPadding = AgentInfoHolder.dpToPx(11f, getContext());
        initialize(context, attrs);
    }

    /**
     * Loads both icons once, as squares sized by the normal icon's intrinsic height. It then shows
     * the pressed or normal icon while keeping the left, top and bottom drawables.
     */
    private void updateClearIcon(boolean selected) {
        if (clearDrawable == null) {
            clearDrawable = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear : R.drawable.icon_clear, null);
            int size = clearDrawable.getIntrinsicHeight();
            clearDrawable.setBounds(0, 0, size, size);
            clearPressedDrawable = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
            clearPressedDrawable.setBounds(0, 0, size, size);
        }
        setCompoundDrawablePadding(iconPadding);

        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], selected ? clearPressedDrawable : clearDrawable, drawables[3]);
    }

    public void setKeyBoardCloseListener(KeyBoardCloseListener listener) {
    }

    public interface KeyBoardCloseListener {

    }

    private void initialize(Context context, AttributeSet attrs) {
        AgentInfoHolder.applyPaintDefaults(getPaint());
        if (attrs != null) {
            readAttributes(context, attrs);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including setText("") from the clear button, which hides the
                // icon again.
                updateClearVisibility();
            }
        });
        // Calls the superclass so this view stays the registered listener, since the override
        // below only stores a delegate.
        super.setOnTouchListener(this);
        updateClearVisibility();

        // Only fields with no IME action already set get the search action and its label.
        if (getImeActionId() == 0) {
            setImeActionLabel(getResources().getString(R.string.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = array.getString(R.styleable.FLTextView_fontweight);
        if (fontWeight == null) {
            if (attrs != null) {

                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // Same fallback as the other text views: a raw textStyle of "0x1" or "0x3" means
                // bold.
                fontWeight = textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3")) ? "bold" : "normal";
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getFlipboardManager().getFontByName(fontWeight));
        }
        array.recycle();
        // A second styleable holds the icon-set choice and whether the clear button is used, both
        // defaulting to false.
        array = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
        inverted = array.getBoolean(R.styleable.FLEditText_inverted, false);
        showClearButton = array.getBoolean(R.styleable.FLEditText_showClearButton, false);
        array.recycle();
    }

    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    void updateClearVisibility() {
        // With showClearButton false, the right drawable is never touched here.
        if (showClearButton) {
            if (getText().toString().equals("")) {
                hideClearIcon();
            } else {
                updateClearIcon(false);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable x = getCompoundDrawables()[2];
        // Hit test: x must be past the width minus the right padding and icon width, and y inside
        // a band of icon height plus padding centred on the view. Height 100, icon 40 and padding
        // 11 give y between 24 and 75, using integer division.
        if (x != null && clearDrawable != null && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth() &&
                event.getY() > (getHeight() - clearDrawable.getIntrinsicHeight() - iconPadding) / 2 && event.getY() < (getHeight() + clearDrawable.getIntrinsicHeight() + iconPadding) / 2) {
            // Down shows the pressed icon, and any other action inside the area, such as up or
            // move, clears the text.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateClearIcon(true);
            } else {
                setText("");
            }
        }
        // The result comes only from the delegate, so without one the event is not reported as
        // consumed.
        return delegateTouchListener != null && delegateTouchListener.onTouch(v, event);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stores the listener instead of registering it, so the view's own listener from
        // initialize stays in place.
        delegateTouchListener = listener;
    }

}
