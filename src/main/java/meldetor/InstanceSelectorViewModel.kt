/*
 * Verifies a host for the chosen service and exposes progress and errors through uiState.
 * verifyHost turns loading on, queries the matching repository on the IO dispatcher, then on the
 * main dispatcher turns loading off and either calls the success callback or records a
 * HostVerifyError. clearError resets that error.
 */
package meldetor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import network.NetworkError
import network.NetworkResult
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.mastodon2.MastodonRepository

class InstanceSelectorViewModel(
    private val mastodonRepository: MastodonRepository,
    private val pixelfedRepository: PixelfedRepository
) : ViewModel() {

    /**
     * Compose state that is replaced through copy on every update, so composables reading it
     * recompose.
     */
    var uiState by mutableStateOf(MeldeTorInstanceSelectorUiState())


    /**
     * errorFromServer defaults to null, so calls without it also wipe any earlier server message.
     */
    private fun showError(error: HostVerifyError, errorFromServer: String? = null) {
        uiState = uiState.copy(error = error, errorMessageFromServer = errorFromServer)
    }

    fun setLoading(isLoading: Boolean) {
        uiState = uiState.copy(isLoading = isLoading)
    }


    /**
     * serviceId must be "mastodon" or "pixelfed"; any other value throws IllegalArgumentException
     * inside the coroutine.
     */
    fun verifyHost(serviceId: String, hostName: String, onVerifySuccess: (String) -> Unit) {
        setLoading(true)
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                when (serviceId) {
                    "mastodon" -> mastodonRepository.verifyMastodonHost(hostName)
                    "pixelfed" -> pixelfedRepository.verifyHost(hostName)
                    else -> throw (IllegalArgumentException("Service $serviceId not supported"))
                }
            }
            // uiState is updated and the callback runs on the main dispatcher, not on the IO one.
            withContext(Dispatchers.Main) {
                setLoading(false)
                when (response) {
                    is NetworkResult.Success -> onVerifySuccess(hostName)
                    is NetworkResult.Error -> {
                        // The 404 check comes first, so a 404 reports NO_INSTANCE whatever the
                        // error type is.
                        when (response.code) {
                            HttpURLConnection.HTTP_NOT_FOUND ->
                                showError(HostVerifyError.NO_INSTANCE, response.message)

                            else -> when (response.error) {
                                is NetworkError.Connection -> showError(HostVerifyError.CONNECTION)
                                is NetworkError.Unknown -> showError(
                                    HostVerifyError.UNKNOWN, response.message
                                )

                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets both fields that showError sets.
     */
    fun clearError() {
        uiState = uiState.copy(error = HostVerifyError.NONE, errorMessageFromServer = null)
    }
}
