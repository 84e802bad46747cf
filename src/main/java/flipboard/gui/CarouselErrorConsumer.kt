package flipboard.gui

import ro.e_2

import ads.MagazineActions

internal object CarouselErrorConsumer : e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        MagazineActions.logSectionEvent("topical_board", 0, "home_carousel")
    }
}
