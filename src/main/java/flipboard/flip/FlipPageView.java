/*
 * Draws one content view as a page folding about its centre line, with two angles that say how far
 * each half has turned. endAngle turns the bottom (or right) half. startAngle turns the top (or
 * left) half, and it is set from outside: whichever page holds this one as pairedPage pushes its
 * own endAngle here on every setEndAngle. dispatchDraw clips to each half, rotates it with a
 * camera matrix and shades it by angle. The content gets a hardware layer only while the page is
 * partly turned. setEndAngle, called directly or by the ObjectAnimator each frame, asks the parent
 * FlipView to re-sort drawing order whenever the angle crosses PI/2.
 */
package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.CarouselPage;
import viewutil.ViewUtils;

public class FlipPageView extends FrameLayout implements CarouselPage, FlippingContainer {
    /**
     * The only child, added in the constructor; it is both drawn and rotated, and its layer type
     * is switched by updateLayerType.
     */
    public View content;
    /**
     * Page whose startAngle follows this page's endAngle; it is assigned outside the code shown
     * here.
     */
    FlipPageView pairedPage;
    boolean pendingFlip;
    /**
     * Kept within 0..PI by setEndAngle; 0 means this half lies flat.
     */
    private float endAngle;
    /**
     * PI means the top half is fully shown; isFlipping treats any lower value as the page being in
     * motion.
     */
    float startAngle = (float) Math.PI;
    private boolean vertical = true;
    private ObjectAnimator animator;
    private boolean elevated = false;
    /**
     * Set by setOrientation so that the next onLayout rebuilds the halves even when the bounds
     * have not changed.
     */
    private boolean halvesDirty = false;
    /**
     * In horizontal orientation this rect holds the left half and bottomRect holds the right half.
     */
    private final Rect topRect = new Rect();
    private final Rect bottomRect = new Rect();
    /**
     * Camera and matrix are reused on every draw instead of being allocated per frame.
     */
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final Paint shadowPaint = new Paint();
    private final Paint topShadowPaint = new Paint();
    private final Paint bottomShadowPaint = new Paint();
    /**
     * Gates only the solid black shadow rects; the gradient shading from topShadowPaint and
     * bottomShadowPaint is drawn either way.
     */
    private final boolean showShadows;

    /**
     * Routes animator frames through setEndAngle, so clamping, pairing, layer updates and
     * drawing-order updates all run on every animated value.
     */
    private static final Property<FlipPageView, Float> END_ANGLE = new Property<FlipPageView, Float>(Float.class, "endAngle") {
        @Override
        public Float get(FlipPageView page) {
            return page.endAngle;
        }

        @Override
        public void set(FlipPageView page, Float endAngle) {
            page.setEndAngle(endAngle);
        }
    };

    public FlipPageView(View child, boolean showShadows) {
        super(child.getContext());
        this.content = child;
        this.showShadows = showShadows;
        addView(child, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Target, property and interpolator are fixed here; callers set values and duration
        // through getAnimator.
        animator = new ObjectAnimator();
        animator.setTarget(this);
        animator.setProperty(END_ANGLE);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.BLACK);

        topShadowPaint.setStyle(Paint.Style.FILL);
        bottomShadowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds matrix as a rotation of the whole page about its centre; rotateY takes the negated
     * angle, so horizontal flips turn in the direction that matches vertical ones.
     */
    private void applyRotation(double radians) {
        camera.save();
        if (vertical) {
            camera.rotateX((float) Math.toDegrees(radians));
        } else {
            camera.rotateY((float) Math.toDegrees(-radians));
        }
        camera.getMatrix(matrix);
        // restore undoes the rotation on the shared camera, so each call starts from an unrotated
        // camera.
        camera.restore();
        // Conjugating by a scale of 1/11 and 11 leaves the rotation itself unchanged but divides
        // the camera's perspective terms by 11, which flattens the perspective.
        matrix.preScale(1f / 11f, 1f / 11f);
        matrix.postScale(11, 11);
        // Moves the pivot to the view centre; width and height are halved in integer arithmetic.
        matrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
    }

    private void updateLayerType() {
        // A layer is wanted only while a half is actually tilted; the checks avoid resetting a
        // layer type that is already correct.
        boolean shouldBeHardwareLayer = isFlipping() && !isFlat();
        if (shouldBeHardwareLayer && content.getLayerType() != View.LAYER_TYPE_HARDWARE) {
            content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (!shouldBeHardwareLayer && content.getLayerType() != View.LAYER_TYPE_NONE) {
            content.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Redraws only on a real change, but still refreshes the layer type because endAngle may have
     * moved on its own.
     */
    private void setStartAngle(float startAngle) {
        if (this.startAngle != startAngle) {
            this.startAngle = startAngle;
            invalidate();
        }
        updateLayerType();
    }

    /**
     * Gets the ObjectAnimator that will animate this page.
     *
     * @return ObjectAnimator animating this page
     */
    public ObjectAnimator getAnimator() {
        return animator;
    }

    boolean isFlat() {
        // Both halves at the same angle within 0.0001 rad count as flat; flat pages draw nothing
        // and refuse touches.
        return Math.abs(endAngle - startAngle) < 0.0001f;
    }

    boolean isFlipping() {
        // At rest means endAngle 0 and startAngle PI, and only then is the content drawn plainly.
        return endAngle != 0 || startAngle < (float) Math.PI;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!isFlipping()) {
            drawChild(canvas, content, getDrawingTime());
        } else if (!isFlat()) {
            // The top half is drawn only while startAngle is above PI/2; below that, it has turned
            // past edge-on.
            if (startAngle > (float) (Math.PI / 2)) {
                canvas.save();
                canvas.clipRect(topRect);
                // Squared ramp from 0 at PI/2 to 1 at PI; at 3PI/4 it gives 0.5, so the alpha is
                // 0.25 * 200 = 50.
                double shadowAlpha = (startAngle - (float) (Math.PI / 2)) / (float) (Math.PI / 2);
                shadowPaint.setAlpha((int) (shadowAlpha * shadowAlpha * 200));
                if (showShadows) {
                    canvas.drawRect(topRect, shadowPaint);
                }
                // An angle of 0 when startAngle is PI, so a fully shown top half is drawn flat.
                applyRotation(startAngle - (float) Math.PI);
                canvas.concat(matrix);
                drawChild(canvas, content, getDrawingTime());
                // Inverse ramp for the fold gradient: alpha 0 when the half is flat and 40 when it
                // is edge-on.
                shadowAlpha = 1f - (startAngle - (float) (Math.PI / 2)) / (float) (Math.PI / 2);
                topShadowPaint.setAlpha((int) (shadowAlpha * shadowAlpha * 40));
                canvas.drawRect(topRect, topShadowPaint);
                canvas.restore();
            }

            // The bottom half shows only while endAngle is below PI/2.
            if (endAngle < (float) (Math.PI / 2)) {
                canvas.save();
                canvas.clipRect(bottomRect);
                // At endAngle 0 the alpha is 200; at PI/4 it is 0.5² * 200 = 50.
                double shadowAlpha = 1 - endAngle / (float) (Math.PI / 2);
                shadowPaint.setAlpha((int) (shadowAlpha * shadowAlpha * 200));
                if (showShadows) {
                    canvas.drawRect(bottomRect, shadowPaint);
                }
                applyRotation(endAngle);
                canvas.concat(matrix);
                drawChild(canvas, content, getDrawingTime());
                // At endAngle PI/4 the gradient alpha is 0.25 * 40 = 10.
                shadowAlpha = endAngle / (float) (Math.PI / 2);
                bottomShadowPaint.setAlpha((int) (shadowAlpha * shadowAlpha * 40));
                canvas.drawRect(bottomRect, bottomShadowPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Flat pages pass no touches to the content and report the event as unhandled.
        return !isFlat() && super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean setActive(boolean active) {
        // While active, getZ reports 1, which lifts this page above siblings that have a lower Z.
        elevated = active;
        // The page it holds becomes the visible page too (or stops being it).
        ViewUtils.setActive(content, active);
        return active;
    }

    @Override
    public int getPageIndex() {
        // Falls back to 0 when the page is not inside a FlipView.
        return getParent() instanceof FlipView ? ((FlipView) getParent()).pageIndexOf(this) : 0;
    }

    public float getEndAngle() {
        return endAngle;
    }

    /**
     * The angle this page is turned by, from 0 (lying flat) to PI (turned away).
     */
    public float getFlipAngle() {
        return endAngle;
    }

    public void setFlipAngle(float flipAngle) {
        setEndAngle(flipAngle);
    }

    @Override
    public float getZ() {
        if (elevated) return 1;
        return super.getZ();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Halves and gradients are rebuilt only when the bounds change or the orientation has been
        // switched.
        if (changed || halvesDirty) {
            halvesDirty = false;
            int wide = getMeasuredWidth();
            int tall = getMeasuredHeight();
            // The gradient runs 100dp from the fold outward; at density 2 that is 200px, fading
            // from opaque black to transparent.
            float shadowSize = getResources().getDisplayMetrics().density * 100;
            if (vertical) {
                int half = tall / 2;
                topRect.set(0, 0, wide, half);
                bottomRect.set(0, half, wide, tall);
                // Each gradient starts at the fold line and fades toward the outer edge of its
                // half.
                topShadowPaint.setShader(new LinearGradient(0, half, 0, half - shadowSize, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
                bottomShadowPaint.setShader(new LinearGradient(0, half, 0, half + shadowSize, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            } else {
                int half = wide / 2;
                topRect.set(0, 0, half, tall);
                bottomRect.set(half, 0, wide, tall);
                topShadowPaint.setShader(new LinearGradient(half, 0, half - shadowSize, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
                bottomShadowPaint.setShader(new LinearGradient(half, 0, half + shadowSize, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            }
        }
    }

    /**
     * Sets the rotation of the page.
     *
     * @param endAngle Rotation angle from 0τ to 1/2τ
     */
    public void setEndAngle(float endAngle) {
        // Clamps first, so values below 0 or above PI are stored as 0 or PI.
        endAngle = FlipMath.clamp(endAngle, 0, (float) Math.PI);
        float oldEndAngle = this.endAngle;
        if (this.endAngle != endAngle) {
            this.endAngle = endAngle;
            invalidate();
        }
        // The paired page is updated even when endAngle did not change; its setStartAngle ignores
        // repeats.
        if (pairedPage != null) {
            pairedPage.setStartAngle(endAngle);
        }
        updateLayerType();

        // Inclusive comparisons: 1.4 to 1.7 counts as a crossing, and so does any move that starts
        // or ends exactly at PI/2, including staying at PI/2.
        boolean crossingHalf = (endAngle <= (float) (Math.PI / 2) && oldEndAngle >= (float) (Math.PI / 2))
                || (endAngle >= (float) (Math.PI / 2) && oldEndAngle <= (float) (Math.PI / 2));
        if (crossingHalf) {
            // The cast assumes that any non-null parent is a FlipView.
            FlipView flipView = (FlipView) getParent();
            if (flipView != null) {
                flipView.updateDrawingOrder();
            }
        }
    }

    public FlipView.Orientation getOrientation() {
        return vertical ? FlipView.Orientation.VERTICAL : FlipView.Orientation.HORIZONTAL;
    }

    /**
     * Only marks the halves dirty and requests a layout; drawing keeps the old halves until
     * onLayout runs.
     */
    public void setOrientation(FlipView.Orientation orientation) {
        boolean vertical = orientation == FlipView.Orientation.VERTICAL;
        if (this.vertical != vertical) {
            this.vertical = vertical;
            halvesDirty = true;
            requestLayout();
        }
    }
}
