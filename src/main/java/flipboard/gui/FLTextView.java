/*
 * Text view that applies the app's fonts. The attribute constructors pick a named weight from
 * fontweight or android:textStyle, while the one-argument constructor uses the regular typeface.
 * setText refreshes spans through TextFitUtils whenever the new text carries any span, and
 * setSpanColor recolours the ColorableSpans already in the text.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.ads2.TextFitUtils;
import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FLTextView extends AppCompatTextView implements TextDisplay {

    public FLTextView(Context context) {
        super(context);
        setTypeface(FlipboardManager.getFlipboardManager().getRegularTypeface());
    }

    private void applyFontWeight(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = array.getString(R.styleable.FLTextView_fontweight);
        array.recycle();
        // Without fontweight, a raw textStyle of "0x1" or "0x3" picks bold; the array is already
        // recycled here because only attrs is read.
        if (fontWeight == null) {
            String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            fontWeight = textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3")) ? "bold" : "normal";
        }
        if ( ! isInEditMode()) {
            setTypeface(FlipboardManager.getFlipboardManager().getFontByName(fontWeight));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (text instanceof Spanned) {
            // Despite its name this collects spans of every type, so any non-empty span set
            // triggers the refresh before the text is set.
            Object[] boldSpans = ((Spanned) text).getSpans(0, text.length(), Object.class);
            if (boldSpans.length > 0) {
                TextFitUtils.refreshSpans(this);
            }
        }
        super.setText(text, type);
    }

    public void setTextSizeAndUnit(int unit, int dimen) {
        super.setTextSize(unit, dimen);
    }

    public void setSpanColor(boolean useWhite) {
        // White when useWhite is true, otherwise the darker link blue.
        int color = AndroidUtils.getColorById(getContext(), useWhite ? R.color.white : R.color.text_link_darker_blue);

        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            TextFitUtils.ColorableSpan[] spans = spanned.getSpans(0, spanned.length(), TextFitUtils.ColorableSpan.class);
            if (spans.length == 0) {
                return;
            }

            for (TextFitUtils.ColorableSpan span : spans) {
                span.setColor(color);
            }
            // Posts a redraw after the colours change; postInvalidate also works off the UI
            // thread.
            postInvalidate();
        }
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
        // Paint defaults are applied here and in the three-argument constructor, but not in the
        // layout editor and not in the one-argument constructor.
        if (!isInEditMode()) {
            AgentInfoHolder.applyPaintDefaults(getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            AgentInfoHolder.applyPaintDefaults(getPaint());
        }
    }
}
