package flipboard.gui.section

import flipboard.service.SectionRequest
import ro.h_2

/**
 * Filter that discards everything but [SectionRequest] events.
 */
object ServiceEventFilter : h_2<Any> {
  override fun test(event: Any) = event is SectionRequest
}
