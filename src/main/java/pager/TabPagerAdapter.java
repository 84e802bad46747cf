/*
 * What a tab strip (flipboard.gui.tabs.SlidingTabLayout) asks of the adapter of its pager: how many
 * tabs, and each tab's icon, title and badge count.
 */
package pager;

public interface TabPagerAdapter {
    int getCount();

    /** The icon of the tab at [position], or 0 for none. */
    int getIconResId(int position);

    /** The title of the tab at [position], or null. */
    default CharSequence getTitle(int position) {
        return null;
    }

    /** The number shown on the tab's badge; 0 hides the badge. */
    default int getBadgeCount(int position) {
        return 0;
    }
}
