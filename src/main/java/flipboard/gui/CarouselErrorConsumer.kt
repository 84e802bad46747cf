/*
 * Logs a failed topical board load from the home carousel, passing 0 where the section consumer
 * passes 1.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions

internal object CarouselErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        MagazineActions.logSectionEvent("topical_board", 0, "home_carousel")
    }
}
