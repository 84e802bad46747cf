/*
 * Shrinks a view to a given scale on touch down and restores it to full size on release or cancel.
 * The caller feeds touch events to onTouch. If the release arrives while the shrink is still
 * running, pendingRelease defers the restore until the shrink ends, so the press is always
 * visible.
 */
package app.ads2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class PressScaleHelper {

    private final View view;
    private final float scale;
    private final long duration;

    /**
     * True from the start of a shrink until its end callback runs.
     */
    boolean animating = false;
    /**
     * Set by a release that arrives mid-shrink; the end listener reads it.
     */
    boolean pendingRelease = false;

    public PressScaleHelper(View view, float scale, long duration) {
        this.view = view;
        this.scale = scale;
        this.duration = duration;
    }

    private void scaleDown() {
        animating = true;
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the flag before the check means any later release scales up at
                        // once instead of waiting.
                        animating = false;

                        if (pendingRelease) {
                            pendingRelease = false;
                            scaleUp();
                        }
                    }
                });
    }

    void scaleUp() {
        view.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(duration);
    }

    public void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scaleDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A quick tap whose release lands 50 ms into a 100 ms shrink is deferred until the
                // shrink ends; a release after the end restores the view immediately.
                if (animating) {
                    pendingRelease = true;
                } else {
                    scaleUp();
                }
                break;
        }
    }
}
