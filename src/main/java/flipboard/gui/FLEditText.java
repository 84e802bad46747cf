/*
 * The app's text field. On top of an EditText it
 * - checks its text against validators (addValidator, and an optional character limit) when
 *   validate() is called, and shows the first broken rule's message as the field's error,
 * - shows a helper text in a given color under the text,
 * - with app:showClearButton, shows a clear button at the end while there is text,
 * - with app:inverted, uses light text for dark backgrounds,
 * - tells TextChangeListeners the whole text on each change.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import flipboard.core.R;
import textinput.TextChangeListener;
import validation.Validator;

public class FLEditText extends AppCompatEditText {
    /**
     * Checked in the order added; validate stops at the first one that fails.
     */
    private final List<Validator> validators = new ArrayList<>();
    /**
     * Zero or less means no limit, since validate only checks it when it is above 0.
     */
    private int maxCharacters;
    private CharSequence helperText;
    private int helperTextColor = Color.GRAY;
    /**
     * Its text size is set once in the constructor to three quarters of the field's text size, so
     * 16px text gives 12px helper text.
     */
    private final Paint helperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean inverted;
    private boolean showClearButton;
    private Drawable clearDrawable;

    public FLEditText(Context context) {
        this(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        // Passes the theme's editTextStyle instead of 0, so a field built without a style still
        // looks like the theme's EditText.
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
            inverted = array.getBoolean(R.styleable.FLEditText_inverted, false);
            showClearButton = array.getBoolean(R.styleable.FLEditText_showClearButton, false);
            array.recycle();
        }
        if (inverted) {
            setTextColor(Color.WHITE);
            // The hint is white at about 60% opacity (alpha 0x99 of 0xFF).
            setHintTextColor(0x99FFFFFF);
        }
        helperPaint.setTextSize(getTextSize() * 0.75f);
        if (showClearButton) {
            clearDrawable = ContextCompat.getDrawable(context, R.drawable.input_clear);
            if (clearDrawable != null) {
                // setCompoundDrawablesRelative draws a drawable at its own bounds, so the clear
                // icon is sized to its intrinsic size here, before it is ever shown.
                clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
            }
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateClearButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Text from XML was set by the super constructor before this watcher existed, so the
            // button's first state is set here.
            updateClearButton();
        }
    }

    private void updateClearButton() {
        // Only the end slot is swapped; the start, top and bottom drawables are put back as they
        // were, and a null or empty text hides the button.
        Drawable[] drawables = getCompoundDrawablesRelative();
        boolean show = clearDrawable != null && getText() != null && getText().length() > 0;
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // A tap clears only while the end slot holds the clear icon itself and only on ACTION_UP;
        // any other touch goes to the normal handling.
        if (end != null && end == clearDrawable && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            int size = end.getIntrinsicWidth() + getCompoundDrawablePadding();
            // The hit area is the icon's width plus the drawable padding, measured in from the end
            // edge and mirrored for right-to-left. For example, width 400, right padding 16, icon
            // 24 and padding 8 give a hit area where x > 352.
            boolean onButton = rtl ? x < getPaddingLeft() + size : x > getWidth() - getPaddingRight() - size;
            if (onButton) {
                // Clearing fires the watcher, which hides the button; returning true keeps the
                // super class from also handling this touch.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean isInverted() {
        return inverted;
    }

    public FLEditText addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    public void clearValidators() {
        validators.clear();
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    /**
     * Checks the text against the character limit and every validator. The first broken rule's
     * message becomes the field's error; with all rules kept the error is cleared.
     */
    public boolean validate() {
        // A null text is checked as an empty one.
        CharSequence text = getText() != null ? getText() : "";
        boolean isEmpty = text.length() == 0;
        // The length limit is checked before any validator, so its message wins: with a limit of
        // 10, an 11-character text gets the too-long error whatever the validators say.
        if (maxCharacters > 0 && text.length() > maxCharacters) {
            setError(getResources().getString(R.string.fl_account_reason_too_long));
            return false;
        }
        for (Validator validator : validators) {
            // Each validator gets the empty flag, so each one decides for itself whether an empty
            // field passes.
            if (!validator.isValid(text, isEmpty)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        setError(null);
        return true;
    }

    public boolean isValid() {
        // This is not a plain check: it runs validate, which also sets or clears the field's
        // error.
        return validate();
    }

    public CharSequence getHelperText() {
        return helperText;
    }

    public void setHelperText(CharSequence helperText) {
        this.helperText = helperText;
        invalidate();
    }

    public int getHelperTextColor() {
        return helperTextColor;
    }

    public void setHelperTextColor(int helperTextColor) {
        this.helperTextColor = helperTextColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (helperText != null) {
            // Adds one line of helper font spacing, rounded up, under the text, so a spacing of
            // 14.2px makes the view 15px taller.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + (int) Math.ceil(helperPaint.getFontSpacing()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (helperText != null) {
            helperPaint.setColor(helperTextColor);
            // The baseline sits one descent above the bottom so descenders stay inside the view.
            // The scroll offsets undo the scroll translation of the canvas, which keeps the helper
            // fixed while the text scrolls.
            float y = getHeight() - helperPaint.descent() + getScrollY();
            canvas.drawText(helperText, 0, helperText.length(), getPaddingLeft() + getScrollX(), y, helperPaint);
        }
    }

    /** Tells [listener] the whole text on every change. */
    public void addTextChangeListener(final TextChangeListener listener) {
        // Each call adds a new watcher, and the listener is told after every change.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onTextChanged(s);
            }
        });
    }
}
