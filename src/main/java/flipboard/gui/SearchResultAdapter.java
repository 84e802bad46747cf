/*
 * Backs a search result list that holds profile rows and loading rows, rendering each with a
 * recycled view chosen by the item's feed type. Every mutation first calls
 * SnackbarHelper.checkCaller with a tag naming the operation, then changes the list, then notifies
 * observers so the list redraws.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import app.ads2.SnackbarHelper;

import flipboard.core.R;
import flipboard.model.SearchResultItem;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements Filterable {

    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
    private Context context;
    private LayoutInflater inflater;

    public SearchResultAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        ImageView iconView;
        UsernameTextView titleView;
        FLStaticTextView subtitleView;
    }

    public void addItem(SearchResultItem item) {
        SnackbarHelper . checkCaller("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<SearchResultItem> results) {
        SnackbarHelper . checkCaller("SearchListAdapter:addAll_items");
        items.addAll(results);
        notifyDataSetChanged();
    }

    public void clear() {
        SnackbarHelper . checkCaller("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so ids do not stay the same across inserts or clears.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Loading rows cannot be clicked or selected. Profile rows and rows of unrecognized types stay
     * enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 1 ? true : false;
    }

    /**
     * Maps feed types without regard to case: profile gives 0 and loading gives 1. Any other type,
     * or an out-of-range position, gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);
            String feed_type = item.feedType;
            if (feed_type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                type = 0;
            } else if (feed_type.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Two layouts are used, matching types 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);
            int type = getItemViewType(position);
            // Every row that is not a loading row, including type -1, uses the profile layout and
            // its ViewHolder.
            if (type != 1) {
                View view;
                ViewHolder holder;
                // A recycled view is expected to carry the ViewHolder that was set as its tag when
                // it was inflated below.
                if (convertView != null) {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.source_profile_search_result, null);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) view.findViewById(R.id.result_icon);
                    holder.titleView = (UsernameTextView) view.findViewById(R.id.title_text);
                    holder.subtitleView = (FLStaticTextView) view.findViewById(R.id.sub_title_text);
                    view.setTag(holder);
                }
                // Both branches set the icon, so a recycled row never keeps the previous result's
                // image. The placeholder shows while the URL loads.
                if (item.imageURL != null) {
                    ImageLoader.newBuilder(inflater.getContext())  . circle().placeholder(R.drawable.icon_profile_down)  . loadUrl(item.imageURL) . into(holder.iconView);
                } else {
                    holder.iconView.setImageResource(R.drawable.icon_profile_down);
                }
                holder.titleView.setText(item.title);
                holder.titleView.setVerifiedType(item.verifiedType);
                String description = item.description;
                // A missing description becomes empty text for the same reason, clearing any
                // subtitle left behind by a reused row.
                if (description == null) {
                    description = "";
                }
                holder.subtitleView.setText(description);
                return view;
            }
            // Loading rows have no holder, so a recycled view is returned unchanged.
            View loadingView = convertView;

            if (loadingView == null) {
                loadingView = View.inflate(context, R.layout.content_drawer_row_loading, null);
            }

            return loadingView;
        }
        // Positions past the end get back whatever view was passed in, which may be null.
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
