/*
 * Layout hints attached to a feed item: an optional header image, a subtitle and a preferred
 * layout style.
 */
package flipboard.model;

import base.BaseModel;

public class FeedItemRenderHints extends BaseModel {
    /**
     * Known values for preferredLayoutStyle; the field itself is a plain String, so other values
     * are not rejected.
     */
    public static final String PREFFERED_LAYOUT_STYLE_DISCO_MOD = "discoveryModule";
    public static final String PREFFERED_LAYOUT_STYLE_EQUAL_STACK = "equalStack";
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";
    public Image headerImage;
    public String preferredLayoutStyle;
    public String subtitle;
}
