/*
 * Adds section data fields to the drawer base and lets them take precedence over the inherited
 * values.
 */
package flipboard.model;

import json.JsonName;

/**
 * Subclass of {@link ContentDrawerListItemBase} which provides section specific
 * implementations of the {@link ContentDrawerListItem} interface.
 */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public boolean enumerated;
    /**
     * Mapped to the JSON key private, which cannot be used as a Java field name.
     */
    @JsonName("private")
    public boolean _private;

    public Object remoteid;
    public String imageURL;
    public String sectionTitle;
    public String service;
    public String titleSuffix;
    public int unreadCount;
    public boolean verified;

    /**
     * A non-null imageURL wins over the inherited icon field. getTitleSuffix follows the same
     * pattern, and since the base suffix is null it returns titleSuffix in either case.
     */
    @Override
    public String getIcon() {
        return imageURL == null ? super.getIcon() : imageURL;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTitleSuffix() {
        return titleSuffix == null ? super.getTitleSuffix() : titleSuffix;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }
}
