package app.customfeed

import k0.p1_2

internal class TextInputCallback(
    private val state: p1_2<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        writeFeedUrl(state, text)
    }
}
