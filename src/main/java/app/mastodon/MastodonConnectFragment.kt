/*
 * Hosts a Compose screen for connecting an account on a chosen server, passing the screen's
 * callbacks to this fragment's methods. Choosing a server starts ServiceLoginActivity through
 * loginLauncher, whose result closes the host activity only on RESULT_OK. Other callbacks open a
 * sign-up page, an info article or a support chat, each tagged with loginSource.
 */
package app.mastodon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.ads2.IntentLauncher
import app.ads2.HelpshiftSupport
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import app.ui.theme.FLTheme
import meldetor.InstanceSelectorViewModel
import dagger.hilt.android.AndroidEntryPoint
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager
import javax.inject.Inject

@AndroidEntryPoint
class MastodonConnectFragment : Fragment() {

    @JvmField
    @Inject
    var flipboardManager: FlipboardManager = FlipboardManager.instance

    /**
     * Stored in this fragment's own store, but built with the activity's default factory rather
     * than the fragment's.
     */
    private val viewModel: InstanceSelectorViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val loginSource = "service_connect_mastodon"
    /**
     * Registered in a property initializer so it exists before the fragment starts, which the
     * Activity Result API requires; a cancel or any other non-OK code leaves the screen open.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val loginSuccess = result.resultCode == Activity.RESULT_OK
        finishOnSuccess(loginSuccess)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                FLTheme {
                    // The username is read when this content composes and is not observed, so a
                    // later change to the current user does not refresh it by itself.
                    MastodonConnectUi(
                        viewModel,
                        username = flipboardManager.getCurrentUser().getUsernameForService("flipboard"),
                        onShowMastodonLogin = ::openServiceLogin,
                        onShowMastodonRequestAccount = ::openSignUp,
                        onShowFediverseInfo = ::openFediverseArticle,
                        onHelpClicked = ::openHelp,
                        handleBackPress = {
                            activity?.finish()
                        }
                    )
                }
            }
        }
    }

    private fun startFlipboardLogin() {
        val activity = activity as? FlipboardActivity ?: return
        AccountLoginActivity.launch(activity, loginSource, loginOnly = true) { finishOnSuccess(it.isSignUpOrLoginCompleted) }
    }

    private fun openHelp() {
        HelpshiftSupport.openHelpshiftChat(requireActivity(), loginSource)
    }

    /**
     * A false result, or a fragment no longer attached to an activity, is ignored.
     */
    private fun finishOnSuccess(success: Boolean) {
        if (success) {
            val activity = activity
            if (activity != null) {
                activity.finish()
            }
        }
    }

    private fun openFediverseArticle() {
        IntentLauncher.openUrl(activity, "Flipboard in the Fediverse", "https://about.flipboard.com/inside-flipboard/flipboard-mastodon-federated/", loginSource)
    }

    private fun openSignUp() {
        IntentLauncher.openUrl(activity, "flipboard.social", "https://flipboard.social/auth/sign_up", loginSource)
    }

    /**
     * The chosen server goes in as service_host, and the result comes back to the loginLauncher
     * callback.
     */
    private fun openServiceLogin(server: String) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", "mastodon")
        intent.putExtra("service_host", server)
        intent.putExtra("extra_usage_login_opened_from", loginSource)
        loginLauncher.launch(intent)
    }
}
