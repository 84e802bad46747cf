/*
 * A page shown in a carousel, pager or flip view: it gives its view, is switched on while it is the
 * current page (setActive, or setCarouselPageActive for pages of a carousel) and hears when it is
 * selected with a link or closed.
 */
package flipboard.gui;

import android.view.View;

import activation.Activatable;

public interface CarouselPage extends Activatable {
    /** The page's view; a page that is itself a view is its own view. */
    default View getView() {
        if (this instanceof View) {
            return (View) this;
        }
        throw new IllegalStateException(getClass().getName() + " must give its view");
    }

    @Override
    default boolean setActive(boolean active) {
        return active;
    }

    /** The page became the carousel's current page (true) or stopped being it (false). */
    default void setCarouselPageActive(boolean active) {
        setActive(active);
    }

    default void onSelect(String sourceURL, String type) {
    }

    default void onClose() {
    }
}
