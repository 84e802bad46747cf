package flipboard.model;

import java.util.List;

/** The spotlight carousel at the top of explore: the sections that have a brick image. */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
