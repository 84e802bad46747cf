// A stand-in for the request and credential types of androidx.credentials (not on the class path),
// with the members the app uses.
package androidx.credentials

import android.os.Bundle

abstract class Credential(val type: String, val data: Bundle)

class PasswordCredential(val id: String, val password: String) : Credential(TYPE_PASSWORD_CREDENTIAL, Bundle()) {
    companion object {
        const val TYPE_PASSWORD_CREDENTIAL = "android.credentials.TYPE_PASSWORD_CREDENTIAL"
    }
}

abstract class CredentialOption(val type: String)

class GetPasswordOption : CredentialOption(PasswordCredential.TYPE_PASSWORD_CREDENTIAL)

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

class GetCredentialResponse(val credential: Credential)

abstract class CreateCredentialRequest(val type: String)

class CreatePasswordRequest(val id: String, val password: String) : CreateCredentialRequest(PasswordCredential.TYPE_PASSWORD_CREDENTIAL)

abstract class CreateCredentialResponse(val type: String)
