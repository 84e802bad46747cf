/*
 * Suspend function object that shows message as a short toast with the fragment's context and
 * returns Unit. When message is null it returns null without touching the fragment.
 */
package app.settings

import app.util2.AndroidUtils
import kotlinx.coroutines.CoroutineScope

// Shows the message as a toast, if there is one
internal class ShowToastOnMainThreadCoroutine(
    private val message: String?,
    private val fragment: InternalToolsFragment
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return if (message != null) {
            val context = fragment.requireContext()
            AndroidUtils.showShortToast(context, message)
            Unit
        } else {
            null
        }
    }
}
