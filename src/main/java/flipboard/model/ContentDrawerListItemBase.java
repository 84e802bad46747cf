/*
 * Supplies default ContentDrawerListItem behaviour from three data fields (description, icon and
 * title) and three transient view-state fields; subclasses override the getters they need.
 */
package flipboard.model;

import base.BaseModel;

import java.util.List;

/**
 * Base implementation of the {@link ContentDrawerListItem} interface, provides
 * simple getters and setters for common service attributes.
 */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String description;
    public String icon;
    public String title;

    /**
     * Transient, so Java serialization skips these view-side values; getChildren here ignores
     * children and returns null, leaving the field for subclasses to fill.
     */
    public transient List<ContentDrawerListItem> children;
    public transient boolean clipRound = false;
    public transient boolean invisible;

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getIcon() {
        return this.icon;
    }

    /**
     * getName delegates to getTitle and setName delegates to setTitle, so overriding either title
     * method also changes the name.
     */
    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    /**
     * Folder status follows getChildren: the base null result means no folder, while a subclass
     * that returns any list, even an empty one, makes the item a folder.
     */
    @Override
    public boolean isFolder() {
        return getChildren() != null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        invisible = isInvisible;
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
