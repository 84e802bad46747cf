/*
 * A plain label: an FLTextView used for fixed texts such as row titles.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

public class FLTextLabel extends FLTextView {
    public FLTextLabel(Context context) {
        super(context);
    }

    public FLTextLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
