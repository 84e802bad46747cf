/*
 * Captures a message, its ParsedUrl content and its session when the action is built. When
 * invoked, it forwards them unchanged to a single MessageAction.handle call.
 */
package app.consent

import campaign.BrandSafetyAware
import message.ConsentMessage
import message.MessageAction
import net.ParsedUrl

internal class SendMessageAction(
    private val action: MessageAction,
    private val consent: ConsentMessage,
    private val content: ParsedUrl,
    private val session: BrandSafetyAware
) : Function0<Unit> {
    override fun invoke() {
        action.handle(consent, content, session)
    }
}
