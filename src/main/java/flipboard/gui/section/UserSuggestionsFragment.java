/*
 * Shows a tabbed pager of users to follow, with one tab per suggestion source. newInstance stores
 * the user id and nav-from value as arguments, and onCreate reads them back. onCreateView decides
 * the tab list from the contacts permission, then builds an adapter that creates one
 * FindFriendsFragment per tab the first time it is needed and caches it. The adapter is bound to
 * both the ViewPager and the SlidingTabLayout. The show usage event is submitted only the first
 * time this instance builds its view, which lastShownTime tracks.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.FragmentTabAdapter;
import flipboard.activities.BaseFragment;
import flipboard.core.R;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapClient;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class UserSuggestionsFragment extends BaseFragment {
    /**
     * Cache of tab fragments keyed by pager position. It is replaced with an empty array on every
     * onCreateView, so cached entries never outlive one view.
     */
    SparseArray<Fragment> fragments;
    /**
     * Tab order: position i in the pager, its icon and its fragment all come from element i of
     * this list.
     */
    List<String> sourceTypes;
    String userId;
    private String navFrom;
    /**
     * Zero until the first onCreateView finishes, then the latest elapsedRealtime; only the zero
     * state leads to the show event being submitted.
     */
    private long lastShownTime = 0;

    /**
     * userId becomes the user id and navFrom the nav-from value. onCreate reads both from the
     * arguments, so an instance built without this factory has no arguments and fails there.
     */
    public static UserSuggestionsFragment newInstance(String userId, String navFrom) {
        UserSuggestionsFragment userSuggestionsFragment = new UserSuggestionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_user_id", userId);
        bundle.putString("argument_nav_from", navFrom);
        userSuggestionsFragment.setArguments(bundle);
        return userSuggestionsFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        this.userId = arguments.getString("argument_user_id");
        this.navFrom = arguments.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // A result of 0 adds the email-contacts source as a third tab; any other result leaves
        // only the two fixed sources.
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            this.sourceTypes = Arrays.asList(new String[]{"flipboard", "twitter", FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL.name()});
        } else {
            this.sourceTypes = Arrays.asList(new String[]{"flipboard", "twitter"});
        }
        this.fragments = new SparseArray<>();
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.suggested_users, null);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.suggested_users_pager);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return UserSuggestionsFragment.this.sourceTypes.size();
            }

            @Override
            public int getIconResId(int position) {
                // Maps the source string at position to its tab icon; a string matching none of
                // the cases returns 0.
                String sourceType = UserSuggestionsFragment.this.sourceTypes.get(position);
                if ("flipboard".equals(sourceType)) {
                    return R.drawable.find_friends_flipboard;
                }
                if ("twitter".equals(sourceType)) {
                    return R.drawable.find_friends_twitter;
                }
                if (FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(sourceType)) {
                    return R.drawable.find_friends_contacts;
                }
                if ("weibo".equals(sourceType)) {
                    return R.drawable.find_friends_weibo;
                }
                return 0;
            }

            @Override
            public Fragment getItem(int position) {
                // Reuses the cached fragment for position when there is one. Otherwise the email
                // source gets listType SUGGESTED_FOLLOWERS_FROM_EMAIL with no serviceId, and every
                // other source gets SUGGESTED_FOLLOWERS with serviceId set to the source string. For
                // example, position 1 gives serviceId "twitter".
                Fragment fragment = UserSuggestionsFragment.this.fragments.get(position);
                if (fragment == null) {
                    fragment = new FindFriendsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", UserSuggestionsFragment.this.userId);
                    String sourceType = UserSuggestionsFragment.this.sourceTypes.get(position);
                    if (sourceType.equals(FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", FlapClient.FollowEndpoint.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", sourceType);
                    }
                    fragment.setArguments(bundle);
                    UserSuggestionsFragment.this.fragments.put(position, fragment);
                }
                return fragment;
            }
        };
        viewPager.setAdapter(adapter);
        ((SlidingTabLayout) rootView.findViewById(R.id.suggested_users_tab_strip)).setViewPager(0, viewPager, adapter);
        // The check happens before the assignment below, so rebuilding the view later on the same
        // instance does not log the event again.
        if (this.lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, this.navFrom).submit();
        }
        this.lastShownTime = SystemClock.elapsedRealtime();
        return rootView;
    }
}
