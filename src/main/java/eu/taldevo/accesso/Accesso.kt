package eu.taldevo.accesso

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * L'account presso il Portale Alfa: registrazione, accesso (anche con Google),
 * rinnovo del codice WP e uscita.
 *
 * Parla col portale in HTTP, con JSON: chi chiama lo fa gia' su Dispatchers.IO.
 * Quel che il portale concede finisce nel [Forziere].
 */
class Accesso(private val forziere: Forziere) {

    /**
     * A failed Esito always carries a message for the user. On success the message is empty.
     */
    data class Esito(val riuscito: Boolean, val messaggio: String)

    fun registra(email: String, nome: String, password: String, telefono: String, idToken: String? = null): Esito =
        entra("registra", JSONObject().put("email", email).put("nome", nome).put("password", password)
            .put("telefono", telefono).put("idToken", idToken))

    fun accedi(email: String, password: String): Esito =
        entra("accedi", JSONObject().put("email", email).put("password", password))

    /** Null se quell'identita' Google non ha ancora un account: allora si registra col token. */
    fun accediConGoogle(idToken: String, email: String, nome: String): Esito? {
        val r = chiama("google", JSONObject().put("idToken", idToken).put("email", email).put("nome", nome))
        /**
         * Here 404 means that the Google identity has no account yet. It returns null so that the
         * caller registers instead. Passed to conserva, it would become the email message.
         */
        if (r?.first == 404) return null
        return conserva(r)
    }

    /** Chiede al portale un codice nuovo, col token e la chiave di rinnovo salvati. */
    fun rinnovaCodiceWp(): Esito {
        // With no saved token there is no network call at all.
        val token = forziere.wpToken ?: return Esito(false, "Manca l'accesso al portale: entra di nuovo.")
        return conserva(chiama("codice", JSONObject().put("token", token).put("chiaveRinnovo", forziere.wpChiaveRinnovo)))
    }

    /** Via le credenziali dal telefono. */
    fun esci() = forziere.svuota()

    private fun entra(percorso: String, corpo: JSONObject): Esito = conserva(chiama(percorso, corpo))

    private fun conserva(r: Pair<Int, JSONObject>?): Esito {
        // A null result means the portal was not reached at all (IOException).
        val (stato, j) = r ?: return Esito(false, "Il portale non risponde: controlla la connessione e riprova.")
        return when (stato) {
            // A 200 reply must carry all seven fields. A missing one throws JSONException out of
            // this function.
            200 -> {
                forziere.email = j.getString("email")
                forziere.nome = j.getString("nome")
                forziere.wpToken = j.getString("token")
                forziere.wpUserId = j.getInt("userId")
                forziere.wpChiaveRinnovo = j.getString("chiaveRinnovo")
                forziere.wpCodice = j.getString("codice")
                forziere.wpCodiceScadeA = j.getLong("scadeA")
                Esito(true, "")
            }
            409 -> Esito(false, "Questa email e' gia' registrata: entra con la tua password.")
            401 -> Esito(false, "Il portale non accetta queste credenziali: controlla la password e riprova.")
            404 -> Esito(false, "Nessun account con questa email: registrati.")
            else -> Esito(false, "Il portale ha risposto con un errore ($stato): riprova piu' tardi.")
        }
    }

    /** Lo stato HTTP e il JSON di risposta; null se il portale non si raggiunge. */
    private fun chiama(percorso: String, corpo: JSONObject): Pair<Int, JSONObject>? = try {
        // Config.portale is read on every call, so a new address takes effect at once.
        val c = URL("${Config.portale}/$percorso").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        // Both limits are 15 s. A timeout is an IOException, so the caller gets null, the same as
        // no network.
        c.connectTimeout = 15_000
        c.readTimeout = 15_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        val stato = c.responseCode
        // For status 400 and above the body is on errorStream, which can be null.
        val testo = (if (stato < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
        // An empty or unparsable body becomes an empty JSONObject, so the status alone decides the
        // outcome.
        stato to runCatching { JSONObject(testo ?: "") }.getOrDefault(JSONObject())
    } catch (e: IOException) {
        null
    }
}
