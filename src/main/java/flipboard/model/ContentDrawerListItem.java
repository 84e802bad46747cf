package flipboard.model;

import java.util.List;

/**
 * An entry of the content drawer / explore lists (service, folder, section, header, brick ...).
 * getItemType() tells the adapter which row to build.
 */
public interface ContentDrawerListItem {
    int getItemType();

    boolean canEdit();

    List<ContentDrawerListItem> getChildren();

    String getDescription();

    String getIcon();

    String getName();

    String getService();

    String getTitle();

    String getTitleSuffix();

    int getUnreadCount();

    boolean hideImageURL();

    boolean isDisabled();

    boolean isFolder();

    boolean isInvisible();

    boolean isVerified();

    void setIsInvisible(boolean isInvisible);

    void setTitle(String title);
}
