/*
 * Accepts a topic id only when the user has a Flipboard account and the id is not "articles",
 * "favorite" or "videos"; a null id passes.
 */
package ads

import flipboard.service.FlipboardManager

object IsNotSpecialTopicFilter : Function1<String?, Boolean> {
    override fun invoke(remoteId: String?): Boolean {
        return !FlipboardManager.instance.currentUser.isFlipboardAccountMissing &&
                remoteId != "articles" &&
                remoteId != "favorite" &&
                remoteId != "videos"
    }
}
