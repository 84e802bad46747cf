/*
 * Lets section layouts bind a feed item to a view and then measure, lay out and invert it without
 * knowing its concrete view class.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface SectionItemView {
    void bind(Section section, FeedItem item);

    void setId(int id);

    void layout(int left, int top, int right, int bottom);

    int getMeasuredWidth();

    int getMeasuredHeight();

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    void setInverted(boolean inverted);
}
