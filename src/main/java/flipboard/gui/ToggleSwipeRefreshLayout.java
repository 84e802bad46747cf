/*
 * Extends SwipeRefreshLayout so it stops intercepting touches for the refresh gesture while
 * disabled, or while a child has asked to keep its touches. That request lasts until the gesture
 * ends with an up or cancel event, when dispatchTouchEvent clears it.
 */
package flipboard.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that can be toggled enabled/disabled at runtime.
 */
public class ToggleSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean swipeEnabled = true;
    private boolean interceptDisallowed = false;

    public ToggleSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = super.dispatchTouchEvent(event);
        // Reset the disallow flag once the gesture ends
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Cleared after the super call so the flag still applies to the final event of the
            // gesture.
            interceptDisallowed = false;
        }
        return consumed;
    }

    @Override // ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && !interceptDisallowed && super.onInterceptTouchEvent(ev);
    }

    @Override // ViewGroup
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Recorded here instead of passed to super, then forwarded so ancestors also stop
        // intercepting.
        interceptDisallowed = disallowIntercept;
        // Propagate to parent
        ViewParent parentViewGroup = getParent();
        if (parentViewGroup != null) {
            parentViewGroup.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Mirrors the enabled state so onInterceptTouchEvent can check it before delegating.
        swipeEnabled = enabled;
    }
}
