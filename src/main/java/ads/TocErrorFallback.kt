/*
 * Maps any Throwable to an Optional holding null and discards the error.
 */
package ads

import reactive.Optional
import flipboard.model.TocSection
import io.reactivex.rxjava3.functions.Function
object TocErrorFallback : Function<Throwable, Optional<TocSection?>> {
    override fun apply(error: Throwable): Optional<TocSection?> = Optional(null)
}
