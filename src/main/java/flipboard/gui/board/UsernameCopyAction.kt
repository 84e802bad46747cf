/*
 * Callable action that copies the profile header's username, prefixed with an at sign, to the
 * clipboard.
 */
package flipboard.gui.board

import app.util2.copyToClipboard

class UsernameCopyAction(private val profileHeaderView: ProfileHeaderView) : () -> Unit {
    override fun invoke() {
        val context = profileHeaderView.context
        copyToClipboard(context, "@" + profileHeaderView.usernameTextView.text)
    }
}
