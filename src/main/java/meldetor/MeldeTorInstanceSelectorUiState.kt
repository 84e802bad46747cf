/*
 * Holds the loading flag, error kind and any server error text for the host screen.
 */
package meldetor

data class MeldeTorInstanceSelectorUiState(
    val isLoading: Boolean = false,
    val error: HostVerifyError = HostVerifyError.NONE,
    val errorMessageFromServer: String? = null
)
