package app.customfeed

import b0.x_2
import k0.p1_2

internal class TextReceiverAction(
    private val onChange: (String) -> Unit,
    private val state: p1_2<String>,
) : (x_2) -> Unit {
    override fun invoke(receiver: x_2) {
        onChange(readFeedUrl(state))
    }
}
