package flipboard.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import base.BaseModel;

/**
 * A side group a section feed sends along with its items (magazines by the author, subsections,
 * a pagebox prompt ...): its items and the hints saying where and how it is shown.
 */
public class SidebarGroup extends BaseModel {
    public String groupId;
    public String title;
    public String description;
    public String usageType;
    public boolean showInline = true;
    public List<FeedItem> items;
    public List<Metric> metrics;
    public List<RenderHints> renderHints = Collections.emptyList();

    public String impressionValue;

    public void clearItems() {
        items = new java.util.ArrayList<>();
    }

    public void addItems(List<FeedItem> newItems) {
        if (newItems != null) {
            if (items == null) {
                items = new java.util.ArrayList<>();
            }
            items.addAll(newItems);
        }
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }

    /** The hints of this group's pagebox (a hint whose type is a pagebox style), or null. */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                if (hints.type != null && hints.type.startsWith("pagebox")) {
                    return hints;
                }
            }
        }
        return null;
    }

    /** How and where a sidebar group is shown. */
    public static class RenderHints extends BaseModel {
        /** Pagebox types that are education modules: shown even without items. */
        public static final List<String> EDU_MODULES = Arrays.asList(
                "pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile");

        public String type;
        public int pageIndex;
        public Image backgroundImage;
        public String style;
    }
}
