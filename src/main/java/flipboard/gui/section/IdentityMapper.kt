package flipboard.gui.section

import ro.f_2

/**
 * Simply maps the source event to the result without any conversion.
 */
object IdentityMapper : f_2<Any, Any> {
  override fun apply(value: Any): Any = value
}
