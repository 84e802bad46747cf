package app.customfeed

import k0.p1_2

internal class SetFlagAction(
    private val state: p1_2<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setFlag(state, true)
    }
}
