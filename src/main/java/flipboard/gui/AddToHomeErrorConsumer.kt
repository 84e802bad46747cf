package flipboard.gui

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import ro.e_2

import ads.MagazineActions

internal class AddToHomeErrorConsumer(
    private val section: Section
) : e_2<Throwable> {

    override fun accept(throwable: Throwable) {
        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
    }
}
