/*
 * Draws its text in two colors split along horizontal pixel ranges: the band from leftClip to
 * rightClip uses the normal color and the areas outside it use the highlight color. When the band
 * spans the whole width or is empty, the text is drawn once in one color; otherwise it is drawn
 * three times, each under its own clip rect.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import app.util.StringUtils;

public class SplitColorTextView extends FLTextView {

    private int leftClip;
    private int rightClip;
    private int normalColor;
    private int highlightColor;

    public SplitColorTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Since both clips are clamped to the width, the first test means a full-width band and
        // the second an empty one.
        if ((leftClip <= 0 && rightClip >= getWidth()) || (leftClip == rightClip)) {
            // Only a full-width band is drawn normal; an empty band, e.g. both clips 0, draws
            // everything highlighted.
            if (leftClip == 0 && rightClip == getWidth()) {
                setTextColor(normalColor);
            } else {
                setTextColor(highlightColor);
            }
            super.onDraw(canvas);
        } else {
            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(0, 0, leftClip, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(normalColor);
            canvas.clipRect(leftClip, 0, rightClip, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(rightClip, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * colorTop becomes the outside color and colorBottom the band color; dividers are clamped to
     * 0..width, so before layout, when the width is 0, both become 0. invalidate runs only when a
     * clamped divider changes.
     */
    public void setColorSplit(int colorTop, int colorBottom, int dividerLeft, int dividerRight) {
        highlightColor = colorTop;
        normalColor = colorBottom;
        int newLeftClip = StringUtils.clamp(dividerLeft, 0, getWidth());
        int newRightClip = StringUtils.clamp(dividerRight, 0, getWidth());
        if (newLeftClip != leftClip || newRightClip != rightClip) {
            leftClip = newLeftClip;
            rightClip = newRightClip;
            this.invalidate();
        }
    }
}
