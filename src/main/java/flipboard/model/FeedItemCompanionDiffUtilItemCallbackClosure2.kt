package flipboard.model

/** A function that returns a new diff callback  */
internal object FeedItemCompanionDiffUtilItemCallbackClosure2 : Function0<FeedItemDiffCallback> {
    override fun invoke(): FeedItemDiffCallback {
        return FeedItemDiffCallback()
    }
}
