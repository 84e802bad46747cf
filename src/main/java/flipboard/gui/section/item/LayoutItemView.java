/*
 * Wraps an inflated layout resource as an ItemView that carries no feed item. It returns null for
 * the item, declines top offsets and is never full width, and bind ignores its arguments.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public class LayoutItemView extends FrameLayout implements ItemView {

    public LayoutItemView(Context context, ViewGroup parent, int layout) {
        super(context);
        // Inflating with attachToRoot true makes the layout's root a child of this frame.
        LayoutInflater.from(getContext()).inflate(layout, this, true);
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }
}
