/*
 * Tracks one touch gesture from its down event to decide whether it is a horizontal swipe or
 * fling. Each move adds raw x and y deltas. The gesture is abandoned for good when vertical travel
 * reaches the lock threshold or the finger lingers past the swipe threshold, and marked completed
 * when horizontal speed is high enough. The thresholds come from the system touch slop and screen
 * density, are computed once and are shared statically. In RTL layouts the x delta is mirrored so
 * that motion toward the start edge counts as positive.
 */
package app.ads2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

public class SwipeTracker {
    private static float density;
    private static int swipeThreshold;
    private static int lockThreshold;
    private static int touchSlop;
    private static int edgeSize;
    private boolean abandoned;

    private final boolean allowsSwipe;
    public boolean allowsFling;
    public boolean completed;
    private final long downTime;
    private float startX;
    private float lastX;
    private float lastY;
    private float totalDeltaX;
    private float totalDeltaY;

    public int dragState;
    public int pointerCount;

    /**
     * Registers this tracker as the manager's current touch and records the down time and starting
     * coordinates.
     */
    public SwipeTracker(MotionEvent event, boolean allowsSwipe, boolean allowsFling) {
        this.allowsSwipe = allowsSwipe;
        this.allowsFling = allowsFling;

        downTime = event.getEventTime();
        Context context = FlipboardManager.getFlipboardManager().getContext();
        startX = event.getRawX();
        lastX = event.getRawX();
        lastY = event.getRawY();

        FlipboardManager.getFlipboardManager().setCurrentTouch(this);

        // A zero swipe threshold means the statics are unset. With a touch slop of 8 and density
        // 2, this gives swipe 40, lock 24 and edge 80.
        if (swipeThreshold == 0) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            swipeThreshold = touchSlop * 5;
            lockThreshold = touchSlop * 3;
            density = context.getResources().getDisplayMetrics().density;
            edgeSize = (int) (density * 40f);
        }
    }

    public boolean onTouchMove(MotionEvent event) {
        // Abandonment is sticky, so every later move in the gesture returns false straight away.
        if (abandoned) return false;
        float oldX = lastX;
        float oldY = lastY;

        lastX = event.getRawX();
        lastY = event.getRawY();

        totalDeltaY += lastY - oldY;
        if (SnackbarHelper.isRtl()) {
            totalDeltaX += oldX - lastX;
        } else {
            totalDeltaX += lastX - oldX;
        }

        if (allowsSwipe) {

            // The deltas above are still added during multi-touch, but such a move never completes
            // or abandons the swipe.
            if (event.getPointerCount() > 1) return false;

            // See if we've gone too far up/down to be considered a horizontal swipe
            if (Math.abs(totalDeltaY) >= lockThreshold) {
                abandoned = true;
                return false;
            }

            long timeElapsed = event.getEventTime() - downTime;

            if (totalDeltaX >= swipeThreshold) {
                // The distance is scaled by density and rounded, then turned into a per-second
                // speed: 50 at density 2 gives 100, which over 100 ms is 1000 per second and
                // clears 850. An elapsed time of 0 makes the float division infinite, which also
                // clears the threshold.
                int deltaPixels = (int) (totalDeltaX * density + 0.5);
                float pixelsPerSecond = Math.abs((float) deltaPixels / (float) timeElapsed);
                pixelsPerSecond *= 1000;

                int pixelsPerSecondThreshold = 850;

                // Without fling permission a fast swipe does not complete here, and tracking
                // continues.
                if (allowsFling && pixelsPerSecond >= pixelsPerSecondThreshold) {
                    completed = true;
                    return true;
                }

                // If the user holds down and defers, abandon swipe
                if (timeElapsed >= 500) {
                    abandoned = true;
                }

            }
        }

        return false;
    }

    public boolean isDragging() {
        // Ignores allowsSwipe and abandonment and compares travel on either axis with the lock
        // threshold.
        return Math.abs(totalDeltaX) > lockThreshold || Math.abs(totalDeltaY) > lockThreshold;
    }
}
