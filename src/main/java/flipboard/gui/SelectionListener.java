package flipboard.gui;

/**
 * Listener for accept events
 */
public interface SelectionListener {
    /**
     * Callback for accept events
     *
     * @param selection the accepted selection
     */
    void onAccept(MagazineInfoDialog selection);
}
