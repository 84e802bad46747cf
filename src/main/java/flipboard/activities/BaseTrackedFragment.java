/*
 * Tracks when a fragment is actually visible by combining resume and pause with its own and its
 * parent's user-visible hint. Each change logs to the "pages" log and marks the root view active
 * or inactive through ViewUtils.setActive; subclasses can override notifyResumed and notifyPaused
 * to react. The boolean argument tells a lifecycle change apart from a hint change.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import viewutil.ViewUtils;

import flipboard.util.FlipLog;

public abstract class BaseTrackedFragment extends BaseFragment {
    private final static FlipLog log = FlipLog.getLog("pages");

    private final String tag = getClass().getSimpleName();

    /**
     * Holds the last user-visible hint; starts true so a fragment that never gets a hint counts as
     * visible.
     */
    private boolean userVisible = true;

    /**
     * Called when the fragment becomes visible, either on resume or through a visibility change.
     */
    public void notifyResumed(boolean fromResume) {
        log.debug("> %s , isResuming: %s", tag, fromResume);
        View v = getView();
        if (v != null) {
            ViewUtils.setActive(v, true);
        }
    }

    /**
     * Called when the fragment stops being visible, either on pause or through a visibility change.
     */
    public void notifyPaused(boolean fromPause) {
        log.debug("  %s < , isPausing: %s", tag, fromPause);
        View v = getView();
        if (v != null) {
            ViewUtils.setActive(v, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        // Reports only if this fragment and its parent were visible, so a hidden page that pauses
        // gets no second notifyPaused.
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            this.notifyPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            this.notifyResumed(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // While not resumed only the flag changes; onResume then reports if the fragment is
        // visible.
        Fragment parent = getParentFragment();
        if (isResumed() && isVisibleToUser != userVisible
                && (parent == null || parent.getUserVisibleHint())) {
            if (isVisibleToUser) {
                this.notifyResumed(false);
            } else {
                this.notifyPaused(false);
            }
        }
        userVisible = isVisibleToUser;
    }
}
