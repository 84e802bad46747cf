/*
 * Factory that returns a new ActivityCache on every call.
 */
package flipboard.service

internal object NewInstanceProvider : () -> ActivityCache {
    override fun invoke(): ActivityCache {
        return ActivityCache()
    }
}
