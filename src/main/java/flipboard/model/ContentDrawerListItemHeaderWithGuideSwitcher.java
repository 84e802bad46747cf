package flipboard.model;

/** The explore header row that shows the current content guide edition and opens the edition switcher. */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        return 13;
    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
