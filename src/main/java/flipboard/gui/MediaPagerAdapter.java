/*
 * Pager adapter that shows one full-page media view per item, with subclasses deciding which image
 * each item supplies. Items are copied into an internal list at construction, so later changes to
 * the caller's list are not seen.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.core.R;
import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items;
    private SparseArray<View> views;

    public MediaPagerAdapter(List<T> items) {
        this.items = new ArrayList<T>();
        this.views = new SparseArray<View>();
        setItems(items);
    }

    private T getItem(int position) {
        return items.get(position);
    }

    public abstract Image getImage(T t);

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Each call builds a fresh view on a black background and starts loading the image into it.
     * The view itself is the page key, which isViewFromObject compares by identity.
     */
    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        T item = getItem(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(R.color.black);
        ImageLoader.newBuilder(container.getContext()) . loadImage(getImage(item)) . intoMediaView(mediaView);
        // views mirrors the pages currently attached, keyed by position, and loses the entry in
        // destroyItem.
        views.put(position, mediaView);
        container.addView(mediaView);
        return mediaView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
