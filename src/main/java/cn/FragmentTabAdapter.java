/*
 * A pager adapter of fragments whose tabs a SlidingTabLayout shows: subclasses give the fragments,
 * the tab count and each tab's icon.
 */
package cn;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pager.TabPagerAdapter;

public abstract class FragmentTabAdapter extends FragmentPagerAdapter implements TabPagerAdapter {
    public FragmentTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public CharSequence getTitle(int position) {
        return getPageTitle(position);
    }
}
