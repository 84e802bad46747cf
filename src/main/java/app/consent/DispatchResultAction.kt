/*
 * Routes a received ConsentMessage by its type. TCFv2, OTT and NATIVE_OTT ask the container to
 * create a MessageAction, which then handles the message, its url and its params. NATIVE_IN_APP
 * builds and shows a native message directly. Every other type is ignored.
 */
package app.consent

import message.ConsentMessage
import message.MessageAction
import model.ConsentSource
import model.ConsentTypeMapper
import nativemessage.NativeMessageFactory
import app.dispatch.Either

internal class DispatchResultAction(
    private val provider: BloomFilterNetworkProvider,
    private val result: ConsentMessage,
    private val viewId: Int?
) : Function0<Unit> {
    override fun invoke() {
        val session = result.params
        when (result.type) {
            ConsentSource.TCFv2, ConsentSource.OTT, ConsentSource.NATIVE_OTT -> {
                // create returns an Either. Left carries an error that goes to onError, and Right
                // carries the MessageAction.
                val action = provider.getContainer().create(
                    provider,
                    provider.MessageCallbacks(),
                    provider.getContextProvider(),
                    ConsentTypeMapper.map(result.type),
                    viewId
                ).also { either ->
                    (either as? Either.Left)?.let {
                        provider.getView().onError(it.error)
                    }
                }.let { either ->
                    (either as? Either.Right<MessageAction>)?.value
                }
                // After a Left, action is null, so handle is skipped and onError is the only
                // outcome.
                action?.handle(result, result.url, session)
            }
            ConsentSource.NATIVE_IN_APP -> {
                val nativeConsent = NativeMessageFactory.create(
                    result.text,
                    session,
                    provider.getNativeConfig()
                )
                // The message is recorded before the view is shown, the same order
                // RemoveViewAction uses.
                provider.recordMessage(result)
                provider.getView().showConsent(nativeConsent, provider)
                provider.getLogger().logNativeMessage(
                    "onNativeMessageReady",
                    "onNativeMessageReady",
                    result.text
                )
            }
            else -> {}
        }
    }
}
