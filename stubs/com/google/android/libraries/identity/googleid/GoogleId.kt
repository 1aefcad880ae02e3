// Stand-in di Google Identity (googleid), che i registri qui non servono. Il token d'identità è un JWT
// non firmato che porta l'email dell'account e il client id del server, per lo stand-in del portale.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import org.json.JSONObject

class GetGoogleIdOption private constructor(val serverClientId: String, dati: Bundle) :
    CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, dati) {

    class Builder {
        private var serverClientId = ""
        private val dati = Bundle()
        fun setServerClientId(id: String) = apply { serverClientId = id }
        /**
         * Both flags are only put in the bundle and nothing here reads them, while the library
         * applies them when offering accounts.
         */
        fun setAutoSelectEnabled(attivo: Boolean) = apply { dati.putBoolean("auto_select", attivo) }
        fun setFilterByAuthorizedAccounts(filtra: Boolean) = apply { dati.putBoolean("solo_autorizzati", filtra) }
        fun build() = GetGoogleIdOption(serverClientId, dati)
    }
}

class GoogleIdTokenCredential(val id: String, val idToken: String, val displayName: String?) :
    Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
        putString(ID, id); putString(TOKEN, idToken); putString(NOME, displayName)
    }) {

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val ID = "id"
        private const val TOKEN = "id_token"
        private const val NOME = "display_name"

        /**
         * Missing data throws IllegalArgumentException here, while the library's createFrom throws
         * GoogleIdTokenParsingException.
         */
        @JvmStatic
        fun createFrom(data: Bundle) = GoogleIdTokenCredential(
            data.getString(ID) ?: throw IllegalArgumentException("Credenziale senza id"),
            data.getString(TOKEN) ?: throw IllegalArgumentException("Credenziale senza token"),
            data.getString(NOME),
        )

        internal fun tokenPer(email: String, clientId: String): String {
            fun parte(j: JSONObject) = Base64.encodeToString(j.toString().toByteArray(),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            return parte(JSONObject().put("alg", "none")) + "." +
                parte(JSONObject().put("email", email).put("aud", clientId)) + "."
        }
    }
}
