/*
 * Something (a page, a view) that is switched on while it is the one the user looks at and off
 * when it leaves the screen, to start or stop its work (video, tracking, loading).
 */
package activation;

public interface Activatable {
    /** Switches this on or off; returns the state it is in now. */
    boolean setActive(boolean active);
}
