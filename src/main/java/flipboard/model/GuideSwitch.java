/*
 * Drawer entry for choosing a content guide edition, reported as item type 10.
 */
package flipboard.model;

import flipboard.core.R;
import flipboard.service.ContentGuideStore;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase {

    /**
     * The title is the current edition's display name, or null when no edition is set. The
     * description reads a string resource, so the manager's app context must be ready.
     */
    public GuideSwitch() {
        ConfigEdition configEdition = ContentGuideStore.getCurrentEdition();
        title = configEdition != null ? configEdition.displayName : null;
        description = String.valueOf(FlipboardManager.getFlipboardManager().getAppContext().getString(R.string.choose_your_content_guide_edition));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
