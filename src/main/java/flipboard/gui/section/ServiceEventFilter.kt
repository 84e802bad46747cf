package flipboard.gui.section

import flipboard.service.SectionRequest
import io.reactivex.rxjava3.functions.Predicate

/**
 * Filter that discards everything but [SectionRequest] events.
 */
object ServiceEventFilter : Predicate<Any> {
  override fun test(event: Any) = event is SectionRequest
}
