/*
 * Lets the user type a server host for a service looked up by id in ServiceRegistry, then opens
 * ServiceLoginActivity for that host. The id travels in the fragment arguments set by newInstance
 * and is resolved to a ServiceConfiguration in onAttach. That configuration then supplies the
 * logo, color, hint, footer text and help id to the Compose screen built in onCreateView. Login
 * starts only once the view model's verifyHost calls back, and a successful login result closes
 * the hosting activity.
 */
package meldetor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.fragment.app.viewModels
import flipboard.activities.ServiceLoginActivity
import app.ads2.HelpshiftSupport
import app.ui.theme.FLTheme
import flipboard.activities.BaseFragment

class MeldeTorInstanceSelectorFragment : BaseFragment() {
    private lateinit var serviceConfiguration: ServiceConfiguration
    /**
     * The view model is kept by this fragment but created with the activity's default factory.
     */
    private val viewModel: InstanceSelectorViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /**
     * Registered as a field so it exists before the fragment is created, as AndroidX requires.
     * Every result is forwarded to handleLoginResult.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleLoginResult(result)
    }

    private fun handleLoginResult(result: ActivityResult) {
        // Any other result, such as the user backing out of login, leaves the selector open so
        // another host can be tried.
        if (result.resultCode == Activity.RESULT_OK) {
            activity?.finish()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // service id argument is being set on create of fragment
        serviceConfiguration = ServiceRegistry.services[requireArguments().getString("extra_service_id")]
            ?: run {
                activity?.finish()
                return
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                FLTheme {
                    val uiState = viewModel.uiState
                    val serviceIcon = ImageVector.vectorResource(serviceConfiguration.logoRes)
                    val serviceColor = colorResource(serviceConfiguration.colorRes)

                    InstanceSelectorScreen(
                        uiState = uiState,
                        betaHeaderLogoImageVector = serviceIcon,
                        betaHeaderColor = serviceColor,
                        instanceInputPlaceholderText = serviceConfiguration.hint,
                        footerText = serviceConfiguration.description,
                        onSelectInstanceClicked = { host ->
                            viewModel.verifyHost(serviceConfiguration.name, host) {
                                val intent = Intent(context, ServiceLoginActivity::class.java).apply {
                                    putExtra("service", serviceConfiguration.name)
                                    putExtra("service_host", host)
                                    putExtra("extra_usage_login_opened_from", serviceConfiguration.helpshiftId)
                                }
                                loginLauncher.launch(intent)
                            }
                        },
                        onAlertPopupDismissed = { viewModel.clearError() }
                    )

                    // Opens a Helpshift chat keyed by the same help id that is passed to login.
                    HelpButton(onHelpClicked = {
                        val actionHint = serviceConfiguration.helpshiftId
                        HelpshiftSupport.openHelpshiftChat(requireActivity(), actionHint)
                    })
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(serviceId: String): MeldeTorInstanceSelectorFragment =
            MeldeTorInstanceSelectorFragment().apply {
                // Stored under the key onAttach reads, so a fragment the system recreates still
                // finds its service.
                arguments = Bundle().apply {
                    putString("extra_service_id", serviceId)
                }
            }
    }
}
