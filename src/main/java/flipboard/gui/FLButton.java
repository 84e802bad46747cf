/*
 * The app's button: a Button in the app's typeface, bold unless app:fontweight says otherwise.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FLButton extends AppCompatButton implements TextDisplay {
    public FLButton(Context context) {
        super(context);
        applyFontWeight(null);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
    }

    public FLButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontWeight(attrs);
    }

    /**
     * Reads app:fontweight through the FLTextView styleable, so buttons and text views share one
     * attribute; with the attribute unset, or with no attrs at all as from the one-argument
     * constructor, the font named "bold" is used.
     */
    private void applyFontWeight(AttributeSet attrs) {
        String fontWeight = null;
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
            fontWeight = array.getString(R.styleable.FLTextView_fontweight);
            array.recycle();
        }
        // In the layout editor's preview the font lookup is skipped and the default typeface
        // stays.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getFlipboardManager().getFontByName(fontWeight != null ? fontWeight : "bold"));
        }
    }
}
