package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can drive another one: while sync is enabled, every scroll of this pager
 * scrolls the target pager to the same page position (scaled to the target's page width).
 */
public class SyncedViewPager extends ViewPager {
    private ViewPager target;
    private boolean syncEnabled;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The pager that follows this one. */
    public void setViewPager(ViewPager target) {
        this.target = target;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ViewPager target = this.target;
        if (!syncEnabled || target == null) {
            return;
        }
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
        int targetPageWidth = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight() + target.getPageMargin();
        if (pageWidth <= 0 || targetPageWidth <= 0) {
            return;
        }
        int targetX = Math.round(l * (targetPageWidth / (float) pageWidth));
        if (target.getScrollX() != targetX) {
            target.scrollTo(targetX, target.getScrollY());
        }
    }
}
