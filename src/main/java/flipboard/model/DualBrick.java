/*
 * A brick that reports itself as dual and carries a second brick in childBrick.
 */
package flipboard.model;

public class DualBrick extends ConfigBrick {

    public ConfigBrick childBrick;

    @Override
    public boolean isDualBrick() { return true; }

    /**
     * Copies the image URLs, size, layout and display flags from brick into this object.
     * childBrick is left unchanged, and a null brick throws NullPointerException.
     */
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
