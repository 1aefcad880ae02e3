// Stand-in del Portale Alfa, il servizio degli account: un piccolo server HTTP su questa macchina
// (127.0.0.1, porta libera) con gli account in memoria. Registra (rifiuta un'email già presa), fa
// entrare (rifiuta una password sbagliata), trova l'account dall'email di un token Google ed emette
// un codice con la sua scadenza per un token. Lo usano i test e il comando d'avvio.
package eu.taldevo.portale

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class Portale(private val clientIdGoogle: String) {

    private class Conto(
        val email: String, val nome: String, val password: String, val telefono: String, val id: Int,
        val token: String, val chiaveRinnovo: String,
    )

    private val conti = mutableMapOf<String, Conto>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Vale un giorno, ogni codice. */
    private val durataCodice = 24 * 60 * 60 * 1000L

    val indirizzo: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        rotta("registra") { r ->
            val email = r.getString("email").lowercase()
            if (email in conti) return@rotta 409 to JSONObject().put("messaggio", "email gia' registrata")
            val conto = Conto(email, r.getString("nome"), r.getString("password"), r.getString("telefono"),
                conti.size + 1, UUID.randomUUID().toString(), UUID.randomUUID().toString())
            conti[email] = conto
            200 to risposta(conto)
        }
        rotta("accedi") { r ->
            val conto = conti[r.getString("email").lowercase()]
                ?: return@rotta 404 to JSONObject().put("messaggio", "nessun account")
            if (conto.password != r.getString("password")) 401 to JSONObject().put("messaggio", "password sbagliata")
            else 200 to risposta(conto)
        }
        rotta("google") { r ->
            val parti = r.getString("idToken").split('.')
            val dati = JSONObject(String(Base64.getUrlDecoder().decode(parti.getOrElse(1) { "" })))
            if (dati.optString("aud") != clientIdGoogle) return@rotta 401 to JSONObject().put("messaggio", "token non per questa app")
            val conto = conti[dati.getString("email").lowercase()]
                ?: return@rotta 404 to JSONObject().put("messaggio", "nessun account")
            200 to risposta(conto)
        }
        rotta("codice") { r ->
            val conto = conti.values.firstOrNull { it.token == r.getString("token") }
            if (conto == null || conto.chiaveRinnovo != r.optString("chiaveRinnovo")) 401 to JSONObject().put("messaggio", "token sconosciuto")
            else 200 to risposta(conto)
        }
    }

    /** Ogni risposta buona porta un codice nuovo. */
    private fun risposta(c: Conto) = JSONObject()
        .put("email", c.email).put("nome", c.nome).put("userId", c.id).put("token", c.token)
        .put("chiaveRinnovo", c.chiaveRinnovo).put("codice", UUID.randomUUID().toString().take(8))
        .put("scadeA", System.currentTimeMillis() + durataCodice)

    private fun rotta(nome: String, fai: (JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext("/$nome") { scambio: HttpExchange ->
            val (stato, corpo) = try {
                synchronized(conti) { fai(JSONObject(scambio.requestBody.readBytes().decodeToString())) }
            } catch (e: Exception) {
                400 to JSONObject().put("messaggio", "richiesta non valida")
            }
            val byte = corpo.toString().toByteArray()
            scambio.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            scambio.sendResponseHeaders(stato, byte.size.toLong())
            scambio.responseBody.use { it.write(byte) }
        }
    }

    fun avvia(): Portale = apply { server.start() }

    fun ferma() = server.stop(0)
}
