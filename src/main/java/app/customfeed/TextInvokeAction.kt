package app.customfeed

import k0.p1_2

internal class TextInvokeAction(
    private val onChange: (String) -> Unit,
    private val state: p1_2<String>,
) : () -> Unit {
    override fun invoke() {
        onChange(readFeedUrl(state))
    }
}
