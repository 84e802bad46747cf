/*
 * Runs a no-argument callback for each FlapObjectResult received, whatever its contents.
 */
package flipboard.util

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Consumer

class SuccessActionHandler(private val callback: () -> Unit) : Consumer<FlapObjectResult<*>> {
    override fun accept(t: FlapObjectResult<*>) {
        callback.invoke()
    }
}
