package flipboard.gui;

/**
 * Common interface of text display views
 */
public interface TextDisplay {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
