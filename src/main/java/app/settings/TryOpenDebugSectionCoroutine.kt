/*
 * Suspend function object that fetches the given issue, finds its attachment named
 * "selectedSection.json", and passes that attachment's jsonUrl to the fragment together with the
 * progress dialog. If no such attachment exists, or any step throws, it reports through
 * tryOpenDebugSection and dismisses the dialog itself. On the success path the dialog is handed on
 * and not dismissed here.
 */
package app.settings

import dialogs.ProgressDialog
import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope

internal class TryOpenDebugSectionCoroutine(
    private val ticketId: String,
    private val fragment: InternalToolsFragment,
    private val dialog: ProgressDialog,
    private val valendoAllowed: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val jiraClient = FlipboardManager.instance.jiraClient
            // get section json (selectedSection.json) from Jira ticket
            val jiraIssue = jiraClient.service.getIssue(ticketId)
            // If several attachments share the name, the first one is used. A null attachment list
            // or no match gives null.
            val substitutedJson =  jiraIssue.fields.attachments?.firstOrNull { it.filename == "selectedSection.json" }?.jsonUrl

            if (substitutedJson != null) {
                fragment.tryOpenDebugSectionWithJsonUrl(
                    substitutedJson, ticketId, dialog, valendoAllowed
                )
            } else {
                fragment.tryOpenDebugSection(
                    "Error retrieving selected section from given issue"
                )
                dialog.dismiss()
            }
        } catch (ex: Throwable) {
            fragment.tryOpenDebugSection(ex.message)
            dialog.dismiss()
        }
    }
}
