package flipboard.model;

/** A row of three content-guide bricks: this brick plus the second and third column. */
public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    public void setBrick(ConfigBrick brick) {
        this.imageURL = brick.imageURL;
        this.largeURL = brick.largeURL;
        this.mediumURL = brick.mediumURL;
        this.smallURL = brick.smallURL;
        this.width = brick.width;
        this.height = brick.height;
        this.perRow = brick.perRow;
        this.section = brick.section;
        this.showAddButton = brick.showAddButton;
        this.showTitle = brick.showTitle;
        this.showAuthor = brick.showAuthor;
        this.videoIcon = brick.videoIcon;
    }
}
