/*
 * Accepts a topic id only when the user has a Flipboard account and the id is not "articles",
 * "favorite" or "videos"; a null id passes.
 */
package ads

import flipboard.service.FlipboardManager

object IsNotSpecialTopicFilter : Function1<String?, Boolean> {
    override fun invoke(it: String?): Boolean {
        return !FlipboardManager.instance.currentUser.isFlipboardAccountMissing &&
                it != "articles" &&
                it != "favorite" &&
                it != "videos"
    }
}
