package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import push.FcmRegistrar

/**
 * Implementation of FirebaseMessagingService that hands incoming messages and new tokens
 * over to FcmRegistrar.
 */
class FlipboardFcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The message is handled on the main thread.
        Handler(Looper.getMainLooper()).post {
            FcmRegistrar.onMessageReceived(this@FlipboardFcmMessagingService, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        FcmRegistrar.onNewToken(token)
    }
}
