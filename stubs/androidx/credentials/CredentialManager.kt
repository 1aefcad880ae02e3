// Stand-in di androidx.credentials, che i registri qui non servono: un semplice servizio di accesso che
// risponde con gli account Google del dispositivo (AccountManager, tipo "com.google"), senza foglio di
// scelta: col primo account. Nessun account: NoCredentialException. Solo quel che l'app chiama.
package androidx.credentials

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

open class Credential(val type: String, val data: Bundle)

abstract class CredentialOption(val type: String, val requestData: Bundle)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val opzioni = mutableListOf<CredentialOption>()
        fun addCredentialOption(opzione: CredentialOption): Builder = apply { opzioni.add(opzione) }
        fun build() = GetCredentialRequest(opzioni.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = AccountiDelDispositivo(context)
    }
}

private class AccountiDelDispositivo(private val contesto: Context) : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        // Only a GetGoogleIdOption is served, and the context given to create is used instead of
        // the one passed here, which the library uses to show its account sheet.
        val google = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
            ?: throw NoCredentialException("Nessuna opzione che questo servizio sappia servire.")
        val account = AccountManager.get(contesto).getAccountsByType("com.google").firstOrNull()
            ?: throw NoCredentialException("Nessun account Google sul dispositivo.")
        return GetCredentialResponse(
            GoogleIdTokenCredential(account.name, GoogleIdTokenCredential.tokenPer(account.name, google.serverClientId), null)
        )
    }
}
