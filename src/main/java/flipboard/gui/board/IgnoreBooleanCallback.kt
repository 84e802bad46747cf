package flipboard.gui.board

/** A no-op callback. */
object IgnoreBooleanCallback : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {}
}
