/*
 * Each builder() call starts a new configuration. The setters store the size and font on it, and
 * buildRoundRect copies them, with the text, colour and radius, into a drawable that is never
 * changed afterwards. The drawable sizes its text from the bounds it gets at draw time, so the
 * configured width and height only act as its intrinsic size.
 */
package avatar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Builds the generated avatar drawn when a user has no picture: a text (an initial) centred in
 * white on a coloured rounded rectangle.
 * Usage: {@code AvatarBuilder.builder().beginConfig().width(w).height(h).useFont(f).endConfig().buildRoundRect(text, color, radius)}.
 */
public final class AvatarBuilder {
    /**
     * -1 is Drawable's value for "no intrinsic size", so if width or height is never set, the
     * drawable takes whatever bounds its host gives it.
     */
    private int width = -1;
    private int height = -1;
    private Typeface font = Typeface.DEFAULT;

    private AvatarBuilder() {
    }

    public static AvatarBuilder builder() {
        return new AvatarBuilder();
    }

    /** Starts setting the size and font. */
    public AvatarBuilder beginConfig() {
        return this;
    }

    public AvatarBuilder width(int width) {
        this.width = width;
        return this;
    }

    public AvatarBuilder height(int height) {
        this.height = height;
        return this;
    }

    public AvatarBuilder useFont(Typeface font) {
        // A null font is ignored, so the previous font stays; that is Typeface.DEFAULT unless an
        // earlier call set another.
        if (font != null) {
            this.font = font;
        }
        return this;
    }

    /** Ends setting the size and font. */
    public AvatarBuilder endConfig() {
        return this;
    }

    /** The avatar: [text] on a [color] rectangle whose corners have the radius [radius] (px). */
    public Drawable buildRoundRect(String text, int color, int radius) {
        // The builder's current values are passed by value, so later setter calls don't change
        // drawables that were already built.
        return new AvatarDrawable(text, color, radius, width, height, font);
    }

    private static final class AvatarDrawable extends Drawable {
        private final String text;
        private final float radius;
        private final int width;
        private final int height;
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One RectF is reused by every draw call to pass float bounds to drawRoundRect, so no
         * object is allocated per frame.
         */
        private final RectF bounds = new RectF();

        AvatarDrawable(String text, int color, float radius, int width, int height, Typeface font) {
            this.text = text;
            this.radius = radius;
            this.width = width;
            this.height = height;
            backgroundPaint.setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(font);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            bounds.set(r);
            canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
            // The text size follows the shorter side: in 96 by 120 bounds the size is 48 px.
            float size = Math.min(r.width(), r.height());
            textPaint.setTextSize(size / 2f);
            // ascent is negative and descent is positive, so half their sum is the offset from the
            // baseline to the middle of the glyphs. Subtracting it from the centre puts the text's
            // middle on the centre: with ascent -44 and descent 12, the baseline sits 16 px below
            // centre.
            float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            // Both paints get the alpha, so the background and the text fade together.
            backgroundPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            backgroundPaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the rounded corners leave transparent pixels and the
            // alpha can be lowered.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
