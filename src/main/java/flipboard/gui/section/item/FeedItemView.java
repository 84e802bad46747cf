package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view (or holder of a view) that shows one feed item in a section page or feed list.
 * {@link ItemView} extends it, so every item view is a FeedItemView.
 */
public interface FeedItemView {

    /**
     * Offsets the item's content from its top.
     * @param topOffset in px
     * @return true if handled
     */
    boolean setTopOffset(int topOffset);

    /**
     * Return view associated model item
     */
    FeedItem getItem();

    /**
     * @return the root view of the item
     */
    View getView();

    void bind(Section section, Section sourceSection, FeedItem item);

    boolean isFullWidth();
}
