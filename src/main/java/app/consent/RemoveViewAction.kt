/*
 * Swaps a message action's view for a native message. It detaches the view from the container,
 * records the message, builds a native message from the message text, shows it and logs the event.
 */
package app.consent

import android.view.View
import campaign.BrandSafetyAware
import message.ConsentMessage
import message.MessageAction
import nativemessage.NativeMessageFactory

internal class RemoveViewAction(
    private val provider: BloomFilterNetworkProvider,
    private val action: MessageAction,
    private val consent: ConsentMessage,
    private val session: BrandSafetyAware
) : Function0<Unit> {
    override fun invoke() {
        // The MessageAction must also be a View, or this cast throws ClassCastException before
        // anything is recorded.
        provider.getContainer().removeView(action as View)
        provider.recordMessage(consent)
        // This is the same record, show and log sequence as the NATIVE_IN_APP branch of
        // DispatchResultAction.
        provider.getView().showConsent(
            NativeMessageFactory.create(consent.text, session, provider.getNativeConfig()),
            provider
        )
        provider.getLogger().logNativeMessage(
            "onNativeMessageReady",
            "onNativeMessageReady",
            consent.text
        )
    }
}
