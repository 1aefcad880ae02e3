package eu.taldevo.accesso

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

/**
 * Accesso con Google tramite il Credential Manager di Android.
 *
 * Ne ricaviamo l'email, il nome e il token firmato di Google.
 */
class Google(private val contesto: Context) {

    /**
     * Esito dell'accesso: riuscito, annullato dall'utente, oppure fallito
     * con un messaggio da mostrare.
     */
    sealed class Esito {
        data class Riuscito(val identita: Identita) : Esito()
        object Annullato : Esito()
        data class Fallito(val messaggio: String) : Esito()
    }

    data class Identita(
        val email: String,
        val nome: String,
        val idToken: String,
    )

    /**
     * With soloGiaPresenti set, only accounts that have already signed in to this app are offered.
     * Every failure becomes an Esito, so callers never see an exception.
     */
    suspend fun entra(attivita: Context, soloGiaPresenti: Boolean = false): Esito {
        return try {
            val scelta = GetGoogleIdOption.Builder()
                .setServerClientId(Config.googleClientId)
                // Selezione automatica quando c'è un solo account possibile.
                .setAutoSelectEnabled(true)
                .setFilterByAuthorizedAccounts(soloGiaPresenti)
                .build()

            val richiesta = GetCredentialRequest.Builder()
                .addCredentialOption(scelta)
                .build()

            // Suspends while the system sheet is shown. The context passed as attivita hosts that
            // interface.
            val risposta = CredentialManager.create(contesto).getCredential(attivita, richiesta)
            val credenziale = risposta.credential

            // Other credential types could come back from the same request and cannot be parsed as
            // a Google ID token.
            if (credenziale.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                return Esito.Fallito("Google ha risposto con una credenziale inattesa.")
            }

            // Can throw on malformed data, which is caught by the generic Exception branch below.
            val account = GoogleIdTokenCredential.createFrom(credenziale.data)
            val email = account.id  // in questa libreria l'id È l'email
            if (email.isBlank()) {
                return Esito.Fallito("Google non ha restituito l'indirizzo email.")
            }

            Esito.Riuscito(
                Identita(
                    email = email,
                    nome = account.displayName?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'),
                    idToken = account.idToken,
                )
            )
        } catch (annullato: GetCredentialCancellationException) {
            // L'utente ha chiuso da solo: non è un errore, nessun messaggio.
            Esito.Annullato
        } catch (nessun: NoCredentialException) {
            // This branch must come before the GetCredentialException branch, since it is a
            // subclass and would otherwise be caught there with a less useful message.
            Esito.Fallito(
                "Google non ha trovato credenziali per questa app. Di solito significa " +
                "che l'app non e' ancora registrata presso Google, non che manchi un " +
                "account sul telefono. Per ora registrati con email e password."
            )
        } catch (errore: GetCredentialException) {
            // Catches the remaining credential errors. Their message text is matched by keyword to
            // pick a readable explanation.
            Esito.Fallito(messaggioLeggibile(errore))
        } catch (fermato: CancellationException) {
            // Chi ha chiamato e' stato annullato: lo si lascia salire, non e' un errore da mostrare.
            throw fermato
        } catch (errore: Exception) {
            Esito.Fallito("Accesso con Google non riuscito: ${errore.message}")
        }
    }

    /**
     * Distingue il tipo di errore dal testo del messaggio, per dire
     * all'utente qualcosa di comprensibile.
     */
    private fun messaggioLeggibile(errore: GetCredentialException): String {
        // A null message becomes an empty string, so it falls through to the generic text.
        val testo = (errore.message ?: "").lowercase()
        return when {
            "10:" in testo || "developer" in testo || "audience" in testo ->
                "Google ha rifiutato la richiesta: questa app non risulta registrata " +
                "con la sua impronta di firma."
            "network" in testo || "timeout" in testo ->
                "Google non risponde: controlla la connessione."
            else ->
                "Accesso con Google non riuscito: ${errore.message}"
        }
    }
}
