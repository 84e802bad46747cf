/*
 * Feeds the find-friends list. Each entry in the fragment's items becomes a user row with a title,
 * a description, a round avatar and a follow button, and while the fragment's hasMore is true one
 * loading row follows them. The adapter keeps no copy of the data; it reads items and hasMore from
 * the fragment on every call, so the fragment must notify it after changing either one.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

class UserListAdapter extends RecyclerView.Adapter {

    private FindFriendsFragment fragment;
    private String sourceName;

    public UserListAdapter(FindFriendsFragment fragment, String sourceName) {
        this.fragment = fragment;
        this.sourceName = sourceName;
    }

    /**
     * Returns null for the loading-row position past the last item.
     */
    private FeedSectionLink getItem(int position) {
        if (position < fragment.items.size()) {
            return fragment.items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            FeedSectionLink item = getItem(position);
            ((UserViewHolder) holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row, parent, false);
                viewHolder = new UserViewHolder(view);
                break;
            case 1:
                View loadingView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;
        }

        return viewHolder;
    }


    @Override
    public int getItemCount() {
        // Adds one row for the loading indicator while more pages may come; for example, 10 items
        // with hasMore give 11 rows.
        return fragment.hasMore ? fragment.items.size() + 1 : fragment.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 0 is a user row and type 1 the trailing loading row; onCreateViewHolder and
        // onBindViewHolder branch on these values.
        return position < fragment.items.size() ? 0 : 1;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        FeedSectionLink item;
        UsernameTextView titleView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;

        public UserViewHolder(View itemView) {
            super(itemView);
            titleView = (UsernameTextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);

            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);

            // A click opens the bound user's section, tagged with the adapter's source name; a row
            // with no bound item ignores clicks.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item != null) {
                        SectionLauncher.fromFeedLink(item).start(itemView.getContext(), sourceName);
                    }
                }
            });
        }

        void bind(FeedSectionLink item) {
            this.item = item;
            titleView.setText(item.title);
            titleView.setVerifiedType(item.verifiedType);
            AndroidUtils.setTextOrHide(descriptionView, item.description);
            ImageLoader.with(avatarView.getContext()).asCircle().placeholder(R.drawable.avatar_default).load(item.image).into(avatarView);

            // The follow button works on the current user's section for this link, taken or added
            // through getOrAddSectionFromFeedLink, and records sourceName as its origin.
            followButton.setSection(FlipboardManager.getFlipboardManager().getCurrentUser().getOrAddSectionFromFeedLink(item));
            followButton.setFrom(sourceName);
        }
    }


}
