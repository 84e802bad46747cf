/*
 * A stand-in for the image-zoom library's ImageViewTouch (not served with AndroidX): a zoomable image
 * view with pinch zoom, double-tap zoom, panning and a single-tap callback.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {

    /** Told when the image is tapped once (and not double-tapped). */
    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed();
    }

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnImageViewTouchSingleTapListener singleTapListener;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap here goes straight to 2x (or the maximum, if lower) and back to 1
                // from any zoom, while the library's ImageViewTouch steps up the scale over
                // several taps before it returns to the minimum.
                float target = getScale() > getMinScale() ? getMinScale() : Math.min(getMaxScale(), 2f);
                zoomTo(target, e.getX(), e.getY(), 200);
                return true;
            }

            // This stub handles no fling, so a pan stops where the finger lifts; the library's
            // ImageViewTouch keeps the image scrolling after a fling.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > getMinScale()) {
                    panBy(-distanceX, -distanceY);
                    return true;
                }
                return false;
            }
        });
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        singleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (getScale() > getMinScale() && getParent() != null) {
            // A zoomed image keeps the gesture to itself
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
