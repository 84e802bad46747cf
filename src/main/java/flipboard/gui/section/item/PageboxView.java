package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * Any {@link ItemView} that should support pagebox groups must also implement this
 * interface.
 */
public interface PageboxView extends ItemView {

    /**
     * Passes the pagebox group, with its render hints, to the view.
     */
    void setPagebox(SidebarGroup sidebarGroup);
}
