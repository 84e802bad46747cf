/*
 * Drives a loading-failure panel inside an existing view. The caller's click handler is wired to
 * the action button at construction. show picks the title and subtitle text from the current
 * network state and then makes the panel visible, while hide collapses it with GONE. The four
 * messages are read lazily from the view's resources on first use.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.lazyStringFromView
import flipboard.service.FlipboardApp

class LoadingFailedViewHolder(
    itemView: View,
    onActionClick: (View) -> Unit
) {
    private val rootView = itemView
    private val offlineMessage by itemView.lazyStringFromView(R.string.fl_account_login_failed_offline_message)
    private val checkInternetMessage by itemView.lazyStringFromView(R.string.audio_error_message_check_internet_connection)
    private val uploadFailedTitle by itemView.lazyStringFromView(R.string.compose_upload_failed_title)
    private val tryAgainLaterMessage by itemView.lazyStringFromView(R.string.please_try_again_later)
    private val titleView = itemView.findViewById<TextView>(R.id.loading_failed_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.loading_failed_subtitle)
    private val actionButton = itemView.findViewById<View>(R.id.loading_failed_action_button)

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        rootView.visibility = View.GONE
    }

    fun show() {
        // Connectivity is checked again on every show call. A panel reused after the network
        // returns therefore switches from the offline wording to the generic failure wording.
        FlipboardApp.instance.networkManager.let {
            if (it.isConnected) {
                titleView.text = uploadFailedTitle
                subtitleView.text = tryAgainLaterMessage
            } else {
                titleView.text = offlineMessage
                subtitleView.text = checkInternetMessage
            }
        }

        rootView.visibility = View.VISIBLE
    }
}
