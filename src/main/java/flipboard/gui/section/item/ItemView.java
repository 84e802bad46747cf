package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface ItemView extends FeedItemView {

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
