/*
 * A single shared RxJava consumer that turns a response whose success is false into a
 * RuntimeException, failing the stream.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.functions.Consumer

object ReportSuccessCheck : Consumer<FlipboardBaseResponse>{
    override fun accept(t: FlipboardBaseResponse) {
        if (!t.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
