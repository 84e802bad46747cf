/*
 * Wraps an optional result callback so that a successful removal also drops the user's commentary
 * from the section's contributors and notifies section listeners.
 */
package flipboard.service

class CommentaryRemovalCallback(private val section: Section, private val callback: FlapClient.ResultCallback<Map<String, Any>>?, private val userId: String) : FlapClient.ResultCallback<Map<String, Any>> {

    /**
     * Errors are only forwarded; the contributors list is left untouched.
     */
    override fun onError(msg: String) {
        if (callback != null) {
            callback.onError(msg)
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        val contributors = section.contributors
        if (contributors != null) {
            section.contributors = contributors.filterNot(CommentaryUserMatcher(userId))
        }
        if (callback != null) {
            callback.onSuccess(result)
        }
        // Fired after the wrapped callback, so listeners see the filtered contributor list.
        section.fireUpdate(Section.UpdateType.CONTRIBUTORS_CHANGED, null)
    }

}
