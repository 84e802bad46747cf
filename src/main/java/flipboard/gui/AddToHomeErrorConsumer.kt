/*
 * Logs a failed add-to-home edit for the section, passing 0 as the last argument where the success
 * consumer passes 1.
 */
package flipboard.gui

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions

internal class AddToHomeErrorConsumer(
    private val section: Section
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
    }
}
