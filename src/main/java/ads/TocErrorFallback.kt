/*
 * Maps any Throwable to an Optional holding null and discards the error.
 */
package ads

import common.Optional
import flipboard.model.TocSection
import ro.f_2

object TocErrorFallback : f_2<Throwable, Optional<TocSection?>> {
    override fun apply(it: Throwable): Optional<TocSection?> = Optional(null)
}
