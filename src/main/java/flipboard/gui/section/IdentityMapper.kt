package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function

/**
 * Simply maps the source event to the result without any conversion.
 */
object IdentityMapper : Function<Any, Any> {
  override fun apply(value: Any): Any = value
}
