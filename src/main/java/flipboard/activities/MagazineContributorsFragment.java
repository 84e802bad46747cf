/*
 * Shows a magazine's owner and contributors, with search for long lists and removal for editors.
 * onCreate resolves the section from the extra_section_id argument and decides canEdit;
 * onCreateView builds ContributorsAdapter, which flattens the section into header, owner and
 * contributor rows. A long press on an editable contributor offers removal; confirming hides the
 * row at once and records it in pendingRemoval, and only when the undo snackbar is dismissed or
 * the fragment pauses does commitRemoval pass it to section.removeContributor. Undo, and an error
 * from that call, rebuild the list from the section.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import flipboard.core.R;
import flipboard.gui.TextDisplay;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ads.MagazineActions;
import app.util.StringFormatter;
import app.util2.AndroidUtils;

/**
 * Displays the owner and contributors of a magazine.
 */
public class MagazineContributorsFragment extends BaseFragment {
    /**
     * Set in onCreate from the section-id argument; read by the adapter, profile opening, removal
     * and sharing.
     */
    Section section;
    private FLToolbar toolbar;
    /**
     * Created in onCreateView; onCreateOptionsMenu reads its count to decide on search.
     */
    ContributorsAdapter adapter;
    private ListView contributorsList;
    /**
     * Computed once in onCreate; gates long-press removal and the invite menu item.
     */
    boolean canEdit;
    /**
     * Row hidden from the list but not yet passed to the section; null when nothing waits.
     * commitRemoval sends it, undoRemove drops it.
     */
    Commentary pendingRemoval;

    private void undoRemove(View v) {
        // Must be cleared here: the snackbar dismisses itself after its action runs, and
        // onDismissed calls commitRemoval, which would otherwise still send the removal.
        pendingRemoval = null;

        // Rebuilding refills both lists from the section, which restores the row and also drops
        // any active search result.
        adapter.loadSection(section);
        adapter.notifyDataSetChanged();
    }

    /**
     * The row leaves both lists immediately, but the section itself is not touched until
     * commitRemoval.
     */
    private void confirmRemoval(Commentary c, View v) {
        pendingRemoval = c;
        adapter.removeItem(c);
        adapter.notifyDataSetChanged();

        // The undo snackbar stays until dismissed, and every dismissal leads to commitRemoval.
        showRemovedSnackbar();
    }

    /**
     * Create a fragment for the given section ID.
     */
    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment f = new MagazineContributorsFragment();
        Bundle b = new Bundle();
        // The key must match the one onCreate reads; the section is looked up there, not here.
        b.putString("extra_section_id", sectionId);
        f.setArguments(b);
        return f;
    }

    /**
     * Keeps allItems, the full flattened rows from loadSection, and visibleItems, what the list
     * shows, which the filter may replace with a subset. All position-based methods read
     * visibleItems.
     */
    class ContributorsAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id points to a different row after a reload or
            // filter.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts: 0 for owner and contributor rows, 1 for headers; getItemViewType must
            // stay within that range.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only rows marked "header" use the header layout; the owner row uses the contributor
            // layout.
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        /**
         * Removing from both lists keeps the row gone once a filter is cleared; List.remove
         * matches by equals and drops only the first match.
         */
        public void removeItem(Commentary c) {
            visibleItems.remove(c);
            allItems.remove(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary commentary = getItem(position);
            // The list recycles convertView only within the same view type, so the tag can be cast
            // to that type's holder without a check.
            if (getItemViewType(position) == 0) {
                ContributorViewHolder holder;
                if (convertView == null) {
                    // The holder is kept in the tag so findViewById runs once per inflated row,
                    // not on every bind.
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_default, null);
                    holder = new ContributorViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ContributorViewHolder) convertView.getTag();
                }
                holder.bind(commentary);
            } else {
                HeaderViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.content_drawer_row_header, null);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                // Header rows carry their label in authorDisplayName, as loadSection sets it.
                holder.title.setText(commentary.authorDisplayName);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers report disabled so the list does not treat them as clickable items.
            return !"header".equals(getItem(position).type);
        }

        /**
         * Rebuilds both lists in a fixed order: owner header, owner row, members header with the
         * count, then the contributors. With three contributors allItems holds six rows and the
         * header uses the plural format with 3; with one it uses the singular text; with none it
         * holds three rows and the plural format with 0. Callers must call notifyDataSetChanged
         * afterwards.
         */
        public void loadSection(Section section) {
            List<Commentary> sectionContributors = section.getContributors();

            // Clearing first lets undo and error handling call this repeatedly without duplicating
            // rows.
            visibleItems.clear();
            allItems.clear();

            // Headers are plain Commentary objects marked "header", with their text in
            // authorDisplayName.
            Commentary owner = new Commentary();
            owner.type = "header";
            owner.authorDisplayName = FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.manage_people_magazine_owner);
            allItems.add(owner);

            owner = new Commentary();
            // The "owner" type blocks removal in onLongClick and makes openProfile use the
            // magazine's own profile link.
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorName();
            FeedItem coverItem = section.getCoverItem();
            // Without a cover item the owner row keeps its name but gets no image or username.
            if (coverItem != null) {
                owner.authorImage = coverItem.getPrimaryItem().getAuthorImage();
                owner.authorUsername = coverItem.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(owner);

            // A null contributor list counts as zero, which selects the plural format.
            int contributorCount = sectionContributors != null ? sectionContributors.size() : 0;
            Commentary title = new Commentary();
            title.type = "header";
            if (contributorCount == 1) {
                title.authorDisplayName = FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.manage_people_magazine_member_singular_format);
            } else {
                title.authorDisplayName = StringFormatter.format(
                        FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.manage_people_magazine_members_plural_format),
                        contributorCount);
            }
            allItems.add(title);

            if (sectionContributors != null) {
                allItems.addAll(sectionContributors);
            }
            // visibleItems starts as a full copy, so no filter is in effect after a load.
            visibleItems.addAll(allItems);
        }

        @Override
        public Filter getFilter() {
            // A new Filter on each call; android.widget.Filter runs performFiltering on a worker
            // thread and publishResults on the main thread.
            return new Filter() {
                private List<Commentary> filterItems(CharSequence constraint) {
                    // An empty query returns allItems itself, restoring every row.
                    if (constraint.length() == 0) {
                        return allItems;
                    } else {
                        // Case-insensitive substring match on the display name only, headers
                        // included. For example, the query "ann" keeps a row named "Joanna" but
                        // not one named "An".
                        String query = constraint.toString().toLowerCase();
                        List<Commentary> result = new ArrayList<>();
                        for (Commentary c : allItems) {
                            if (c.authorDisplayName.toLowerCase().contains(query)) {
                                result.add(c);
                            }
                        }
                        return result;
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> values = filterItems(constraint);

                    FilterResults result = new FilterResults();
                    result.values = values;
                    result.count = values.size();
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Refills the same list instance the adapter reads rather than swapping in the
                    // result list.
                    visibleItems.clear();
                    visibleItems.addAll((List<? extends Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * The holder is also the row's click and long-click listener, so the handlers act on
         * whatever commentary bind last set.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextDisplay topText;
            TextDisplay bottomText;
            FLMediaView icon;
            FollowButton followButton;
            private Commentary commentary;

            ContributorViewHolder(View convertView) {
                topText = convertView.findViewById(R.id.toptext);
                bottomText = convertView.findViewById(R.id.bottomtext);
                icon = convertView.findViewById(R.id.listview_icon);
                followButton = convertView.findViewById(R.id.follow_button);

                // Listeners are attached once per inflated row; rebinding only swaps the
                // commentary field, so recycled rows need no new listeners.
                convertView.setBackgroundResource(R.drawable.rich_item_grey_selector);
                convertView.setOnClickListener(this);
                convertView.setOnLongClickListener(this);

                // configure icon size
                int iconMaxSize = FlipboardManager.getFlipboardManager().getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                ViewGroup.LayoutParams iconLayout = icon.getLayoutParams();
                // Forces a square icon of row_icon_size pixels, whatever size the layout declares.
                iconLayout.width = iconMaxSize;
                iconLayout.height = iconMaxSize;
                icon.setVisibility(View.VISIBLE);

                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                topText.setText(commentary.authorDisplayName);
                bottomText.setText(commentary.authorUsername);
                icon.reset();
                ImageLoader.newBuilder(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(commentary.authorImage).into(icon);

                // The follow button shows only when the current user is not read-only and the row
                // has at least one section link; it follows the first link's section.
                if (FlipboardManager.getFlipboardManager().getCurrentUser().isReadOnly()
                        || commentary.sectionLinks == null
                        || commentary.sectionLinks.isEmpty()) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setSection(FlipboardManager.getFlipboardManager().getCurrentUser().getSectionFromLink(commentary.sectionLinks.get(0)));
                    // The feed id given to the button is this magazine's remote id, not the
                    // contributor's.
                    followButton.setFeedId(section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                openProfile(commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Returning false for non-editors and for the owner row leaves the long press
                // unconsumed, so no removal is offered.
                if (!canEdit) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    return false;
                }
                showRemoveConfirm(commentary);
                return true;
            }
        }

        class HeaderViewHolder {
            TextDisplay title;

            HeaderViewHolder(View convertView) {
                title = convertView.findViewById(R.id.title);
            }
        }
    }

    /**
     * Picks the link to open: the magazine's profile link for the owner row, the first section
     * link for others. Nothing opens for a null commentary, when no link is found, or when the
     * fragment has no context.
     */
    void openProfile(Commentary commentary) {
        if (commentary == null) {
            return;
        }

        FeedSectionLink fsl = null;
        if (commentary.type.equals("owner")) {
            fsl = section.getMeta().getProfileSectionLink();
        } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
            fsl = commentary.sectionLinks.get(0);
        }

        Context c = getContext();
        if (c != null && fsl != null) {
            SectionLauncher.fromFeedLink(fsl).start(c, "contributor_list");
        }

    }

    /**
     * LENGTH_INDEFINITE keeps undo available until the action, a swipe or a newer snackbar
     * dismisses it; each dismissal reaches onDismissed and so commitRemoval, which does nothing if
     * undo already cleared pendingRemoval.
     */
    void showRemovedSnackbar() {
        Snackbar.make(contributorsList, R.string.manage_people_removed_member_singular_format, Snackbar.LENGTH_INDEFINITE)
                .setBackgroundTint(getResources().getColor(R.color.gray_dark))
                .setTextColor(getResources().getColor(R.color.white))
                .setAction(R.string.undo_button, this::undoRemove)
                .setActionTextColor(getResources().getColor(R.color.blue))
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        commitRemoval();
                    }
                })
                .show();
    }

    /**
     * Only asks: nothing changes unless the Remove action is tapped while shown, which calls
     * confirmRemoval for the captured commentary.
     */
    void showRemoveConfirm(Commentary commentary) {
        Snackbar.make(contributorsList, R.string.manage_people_remove_member, Snackbar.LENGTH_LONG)
                .setBackgroundTint(getResources().getColor(R.color.gray_dark))
                .setTextColor(getResources().getColor(R.color.white))
                .setAction(R.string.remove_button, v -> confirmRemoval(commentary, v))
                .setActionTextColor(getResources().getColor(R.color.red))
                .show();
    }

    /**
     * Sends a pending removal at most once: the field is cleared before the call, so the second
     * trigger, from snackbar dismissal or onPause, finds null.
     */
    void commitRemoval() {
        if (pendingRemoval != null) {
            Commentary commentary = pendingRemoval;
            pendingRemoval = null;
            // Success needs no work because the row already left the list.
            section.removeContributor(commentary, new FlapClient.ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> objectMap) {
                }

                @Override
                public void onError(String err) {
                    // The retry message appears only while the host activity still exists and is
                    // resumed, and is shown on the main thread through runOnMainThread.
                    FlipboardActivity activity = getHostActivity();
                    if (activity != null && activity.isResumed()) {
                        FlipboardManager.getFlipboardManager()
                                .runOnMainThread(() -> showPleaseTryAgain(activity));
                    }

                    // Rebuilds the lists from the section so the row reappears if the section
                    // still lists the contributor; the rebuild and notifyDataSetChanged run on the
                    // main thread through runOnMainThread.
                    FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadSection(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                private static void showPleaseTryAgain(FlipboardActivity activity) {
                    AndroidUtils.showShortToastRes(activity, R.string.please_try_again_later);
                }
            });
        }
    }

    /**
     * The toolbar exists only after onCreateView, so it is handed to the host activity here rather
     * than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            activity.onSupportToolbarChanged(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Needs the arguments bundle set by newInstance; without it getArguments() returns null.
        String id = getArguments().getString("extra_section_id");
        section = FlipboardManager.getFlipboardManager().getCurrentUser().getOrCreateSection(id, "magazine", null, null, null, false);
        canEdit = section.canBeEditedBy(FlipboardManager.getFlipboardManager().getCurrentUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.magazine_contributors, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        contributorsList = v.findViewById(R.id.magazine_contributors_list);

        toolbar.setTitle(R.string.manage_people_title);

        adapter = new ContributorsAdapter();
        // Filled before it is attached, so the first layout already shows every row.
        adapter.loadSection(section);
        contributorsList.setAdapter(adapter);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen commits a removal still waiting for undo, so it is sent even if the
        // snackbar is never dismissed.
        commitRemoval();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.inflateMenu(R.menu.contributors);
        if (!canEdit) {
            menu.removeItem(R.id.menu_invite_contributors);
        }
        // Search appears only for ten or more rows, and the count includes both headers and the
        // owner row: seven contributors give 3 + 7 = 10 rows, so search is shown.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search);
        } else {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filtering runs only on submit; onQueryTextChange returns false, so typing
                    // alone leaves the list unchanged.
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Collapses the view and clears the text without submitting it, so no new
                    // filter is applied.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getHostActivity();
        // Only the invite item starts sharing; every item still goes on to the superclass.
        if (activity != null && item.getItemId() == R.id.menu_invite_contributors) {
            MagazineActions.shareSection(activity, section, null, "magazine_contributors");
        }

        return super.onOptionsItemSelected(item);
    }
}
