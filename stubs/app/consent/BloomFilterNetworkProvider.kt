// A stand-in for the core of the Sourcepoint consent library (no registry serves the library); the
// message plumbing that runs on it (the actions of app.consent) was merged into the app. It holds what
// those actions use: the host's ConsentView, a logger, the main-thread handler, the message session,
// the library's stored data and the container of message views. Where no privacy law applies the
// library shows no consent message, so the container builds no message view: create answers with an
// error, which the caller hands to ConsentView.onError.
package app.consent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.dispatch.Either
import com.sourcepoint.cmplibrary.NativeMessageController
import message.ConsentMessage
import message.MessageAction
import model.ConsentErrorCode
import model.ConsentErrorException
import model.FranchiseInfo
import model.MessageType
import storage.DataStorage

class BloomFilterNetworkProvider(
    private val context: Context,
    private val consentView: ConsentView,
    private val spConfig: FranchiseInfo,
    private val dataStorage: DataStorage = DataStorage(context),
) : NativeMessageController {
    private val logger = ConsentLogger()
    private val uiHandler = UiHandler()
    private val session = Session()
    private val container = MessageContainer()

    fun getLogger(): ConsentLogger = logger

    fun getView(): ConsentView = consentView

    fun getUiHandler(): UiHandler = uiHandler

    fun getSession(): Session = session

    fun getPreferences(): DataStorage = dataStorage

    fun getContainer(): MessageContainer = container

    fun getContextProvider(): Context = context

    fun getNativeConfig(): FranchiseInfo = spConfig

    /** Keeps the message's text as the last message of its campaign. */
    fun recordMessage(message: ConsentMessage) {
        dataStorage.saveMessage(message.params.campaignType, message.text)
    }

    override fun removeNativeView(view: View) {
        container.removeView(view)
        uiHandler.post(HideViewAction(this, view))
    }

    /** What a message view reports back; each report is handled on the main thread. */
    inner class MessageCallbacks {
        fun onUIReady(view: View) = uiHandler.post(UiFinishedAction(view, this@BloomFilterNetworkProvider))

        fun onUIFinished(view: View) = uiHandler.post(HideViewAction(this@BloomFilterNetworkProvider, view))

        fun onError(error: Throwable) = uiHandler.post(ErrorAction(this@BloomFilterNetworkProvider, error))
    }

    /** The message flow in progress: ends with dispose, reports failures to the consent view. */
    inner class Session {
        var isDisposed = false
            private set

        fun dispose() {
            isDisposed = true
            uiHandler.removeAll()
        }

        fun sendError(errorCode: ConsentErrorCode) {
            logger.logEvent("onError", errorCode.name, errorCode.code)
            consentView.onError(ConsentErrorException(errorCode))
        }
    }

    /** Builds and removes the views consent messages are shown in. */
    inner class MessageContainer {
        /** No privacy law applies here, so no message is shown and no message view is built. */
        fun create(
            provider: BloomFilterNetworkProvider,
            callbacks: MessageCallbacks,
            context: Context,
            messageType: MessageType,
            viewId: Int?,
        ): Either<MessageAction> =
            Either.Left(IllegalStateException("No $messageType consent message is shown: no privacy law applies"))

        fun removeView(view: View) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    class UiHandler {
        private val handler = Handler(Looper.getMainLooper())

        fun post(action: () -> Unit) {
            handler.post { action() }
        }

        fun removeAll() {
            handler.removeCallbacksAndMessages(null)
        }
    }

    class ConsentLogger {
        fun logEvent(type: String, title: String, payload: String?) = log(type, title, payload)

        fun logNativeMessage(type: String, title: String, payload: String?) = log(type, title, payload)

        fun logUi(type: String, title: String, payload: String?) = log(type, title, payload)

        private fun log(type: String, title: String, payload: String?) {
            Log.d(TAG, "[$type] $title: $payload")
        }
    }

    private companion object {
        const val TAG = "consent"
    }
}
