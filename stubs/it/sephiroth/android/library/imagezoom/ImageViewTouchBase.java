/*
 * A stand-in for the image-zoom library's ImageViewTouchBase (not served with AndroidX): an ImageView
 * that shows its image through a matrix fitted to the view, which callers can zoom and pan.
 */
package it.sephiroth.android.library.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewTouchBase extends AppCompatImageView {

    /** How the image is fitted to the view at scale 1. */
    public enum DisplayType {
        NONE,
        FIT_TO_SCREEN,
        FIT_IF_BIGGER
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private DisplayType displayType = DisplayType.FIT_IF_BIGGER;
    /**
     * The maximum here is a fixed 4 unless setMaxScale changes it, while the library's
     * ImageViewTouchBase works out its default from the image's size against the view's.
     */
    private float maxScale = 4f;
    private ValueAnimator zoomAnimator;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != displayType) {
            displayType = type;
            resetMatrix();
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /** The zoom factor over the fitted image (1 = fitted). */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMinScale() {
        return 1f;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float scale) {
        maxScale = Math.max(1f, scale);
    }

    /** Zooms to [scale] around the view's centre over [durationMs]. */
    public void zoomTo(float scale, long durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void zoomTo(float scale, final float centerX, final float centerY, long durationMs) {
        final float target = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        if (durationMs <= 0) {
            zoomTo(target, centerX, centerY);
            return;
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
        zoomAnimator.setDuration(durationMs);
        zoomAnimator.addUpdateListener(animation -> zoomTo((Float) animation.getAnimatedValue(), centerX, centerY));
        zoomAnimator.start();
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        float target = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
        float delta = target / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        applyMatrix();
    }

    /** Moves the zoomed image by the given distance, keeping it on screen. */
    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    protected void resetMatrix() {
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            if (imageWidth > 0 && imageHeight > 0) {
                float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
                float scale;
                switch (displayType) {
                    case FIT_TO_SCREEN:
                        scale = fit;
                        break;
                    case FIT_IF_BIGGER:
                        scale = Math.min(1f, fit);
                        break;
                    default:
                        scale = 1f;
                        break;
                }
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
            }
        }
        applyMatrix();
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Keep the image inside the view: centred when smaller, edge to edge when larger
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            displayMatrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            if (dx != 0 || dy != 0) {
                suppMatrix.postTranslate(dx, dy);
                displayMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(displayMatrix);
    }
}
