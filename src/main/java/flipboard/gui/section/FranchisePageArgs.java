/*
 * Carries the arguments of one franchise page through a Bundle. toBundle stores the feed item's id
 * and section id along with the title, footer, remote id and page counters. fromBundle rebuilds
 * the object by looking both ids up in the current user's sections. Both directions use the same
 * string keys.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchisePageArgs {
    public final FeedItem item;
    String title;
    String remoteId;
    public String footerTitle;
    /**
     * -1 marks the page number and total as unset; fromBundle reads them with getInt, which yields
     * 0 for a missing key.
     */
    public int pageNumber = -1;
    public int totalPages = -1;

    public FranchisePageArgs(FeedItem item) {
        this.item = item;
    }

    /**
     * Returns null when the section or the item can no longer be found.
     */
    public static FranchisePageArgs fromBundle(Bundle bundle) {
        Section section = FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(bundle.getString("franchiseGroupItemSectionId"));
        if (section != null) {
            FeedItem item = section.findItemInAll(bundle.getString("franchiseGroupItemId"));
            if (item != null) {
                FranchisePageArgs pageLinkDetail = new FranchisePageArgs(item);
                pageLinkDetail.pageNumber = bundle.getInt("pageInFranchise");
                pageLinkDetail.totalPages = bundle.getInt("totalPagesInFranchise");
                pageLinkDetail.remoteId = bundle.getString("remoteid");
                pageLinkDetail.title = bundle.getString("title");
                pageLinkDetail.footerTitle = bundle.getString("footerTitle");
                return pageLinkDetail;
            }
        }
        return null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("franchiseGroupItemId", item.getId());
        bundle.putString("franchiseGroupItemSectionId", item.getSectionID());
        bundle.putString("title", title);
        bundle.putString("footerTitle", footerTitle);
        bundle.putString("remoteid", remoteId);
        bundle.putInt("pageInFranchise", pageNumber);
        bundle.putInt("totalPagesInFranchise", totalPages);
        return bundle;
    }
}
