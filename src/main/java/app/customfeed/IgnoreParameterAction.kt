package app.customfeed

import a1.o_2

internal object IgnoreParameterAction : (o_2) -> Unit {
    override fun invoke(ignored: o_2) {}
}
