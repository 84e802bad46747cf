// A stand-in for androidx.credentials (the system credential store), which is not on the class path.
// It holds no saved passwords: reading one fails as with an empty store, saving one fails as on a
// device without a credential provider.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.NoCredentialException

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    suspend fun createCredential(context: Context, request: CreateCredentialRequest): CreateCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = EmptyCredentialManager
    }
}

private object EmptyCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        throw NoCredentialException("No credentials available")

    override suspend fun createCredential(context: Context, request: CreateCredentialRequest): CreateCredentialResponse =
        throw CreateCredentialNoCreateOptionException("No credential provider available")
}
