package eu.taldevo.accesso

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Il forziere: dove vivono le credenziali nel telefono.
 *
 * Usa [EncryptedSharedPreferences], che cifra chiave e valore con una chiave
 * che resta dentro il Keystore di Android.
 *
 * Se per una ragione qualunque il forziere non si apre, l'app non deve
 * fermarsi: si ripiega su un archivio normale.
 */
class Forziere(private val contesto: Context) {

    /**
     * Opened on first use, so a failing keystore only surfaces when a credential is first read or
     * written. Every later access reuses the same instance.
     */
    private val preferenze: SharedPreferences by lazy {
        try {
            crea(CHIAVE_NOME)
        } catch (errore: Throwable) {
            // Una volta sola si tenta di rifare il forziere; se anche questo
            // gira storto, si ripiega su un archivio non cifrato, svuotato.
            contesto.deleteSharedPreferences(CHIAVE_NOME)
            // Retries after deleting the old file, because a file whose key can no longer be read
            // keeps failing even though a fresh one may open.
            try {
                crea(CHIAVE_NOME)
            } catch (errorePeggio: Throwable) {
                // The last fallback is a plain private file that is wiped each time it is chosen,
                // so nothing saved there survives the next time the store is opened.
                contesto.getSharedPreferences("www_volatile", Context.MODE_PRIVATE)
                    .also { it.edit { clear() } }
            }
        }
    }

    /**
     * Builds the master key and the encrypted file. Keys use deterministic AES256_SIV so the same
     * name always finds its entry, while values use AES256_GCM.
     */
    private fun crea(nome: String): SharedPreferences {
        val chiaveMaestra = MasterKey.Builder(contesto)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            contesto,
            nome,
            chiaveMaestra,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Scrive e segna insieme l'ora dell'aggiornamento. */
    private fun scrivi(blocco: SharedPreferences.Editor.() -> Unit) {
        // One editor carries both the caller's changes and the timestamp, so both land in the same
        // asynchronous apply.
        val editor = preferenze.edit()
        editor.blocco()
        // The timestamp is written after the block, so a block that sets aggiornato_il itself is
        // overwritten by the current time.
        editor.putLong("aggiornato_il", System.currentTimeMillis()).apply()
    }

    // ── Google: l'email e il nome, per sapere chi è dentro. Mai la password. ──

    var email: String?
        get() = preferenze.getString("email", null)
        set(v) = scrivi { putString("email", v) }

    var nome: String?
        get() = preferenze.getString("nome", null)
        set(v) = scrivi { putString("nome", v) }

    // ── WordPress ──
    // Il token serve a emettere nuovi codici. Conserviamo il token e il
    // codice con la sua scadenza.

    var wpToken: String?
        get() = preferenze.getString("wp_token", null)
        set(v) = scrivi { putString("wp_token", v) }

    var wpCodice: String?
        get() = preferenze.getString("wp_codice", null)
        set(v) = scrivi { putString("wp_codice", v) }

    /** A che ora (millisecondi) il codice salvato smette di valere. */
    var wpCodiceScadeA: Long
        get() = preferenze.getLong("wp_codice_scade", 0L)
        set(v) = scrivi { putLong("wp_codice_scade", v) }

    var wpUserId: Int
        get() = preferenze.getInt("wp_user_id", 0)
        set(v) = scrivi { putInt("wp_user_id", v) }

    var wpChiaveRinnovo: String?
        get() = preferenze.getString("wp_chiave_rinnovo", null)
        set(v) = scrivi { putString("wp_chiave_rinnovo", v) }

    /**
     * Serve un codice nuovo? No se manca il token; sì se il codice non c'è,
     * oppure scade entro un'ora.
     */
    fun codiceWpDaRinnovare(): Boolean {
        // Without a token no new code can be issued, so asking for renewal would be pointless.
        if (wpToken.isNullOrEmpty()) return false
        val codice = wpCodice
        if (codice.isNullOrEmpty()) return true
        // Example: a code expiring at 10:00 counts as due from just after 09:00. An expiry of 0 is
        // always due.
        val unOra = 60 * 60 * 1000L
        return System.currentTimeMillis() > wpCodiceScadeA - unOra
    }

    // ── SoWay ──

    var sowayUserCode: String?
        get() = preferenze.getString("soway_user_code", null)
        set(v) = scrivi { putString("soway_user_code", v) }

    var sowayToken: String?
        get() = preferenze.getString("soway_token", null)
        set(v) = scrivi { putString("soway_token", v) }

    var sowaySito: String?
        get() = preferenze.getString("soway_sito", null)
        set(v) = scrivi { putString("soway_sito", v) }

    // ── Somnio ──

    var somnioCookie: String?
        get() = preferenze.getString("somnio_cookie", null)
        set(v) = scrivi { putString("somnio_cookie", v) }

    var somnioUserId: String?
        get() = preferenze.getString("somnio_user_id", null)
        set(v) = scrivi { putString("somnio_user_id", v) }

    // ── Ultimo aggiornamento ──

    /** Quando il forziere è stato scritto l'ultima volta, in millisecondi. */
    var aggiornatoIl: Long
        get() = preferenze.getLong("aggiornato_il", 0L)
        /**
         * Written directly rather than through scrivi, so the stored value is exactly the one
         * given and not the current time.
         */
        private set(v) = preferenze.edit { putLong("aggiornato_il", v) }

    fun segnaAggiornamento(quando: Long) { aggiornatoIl = quando }

    // ── Tutto ──

    fun autenticato(): Boolean =
        !email.isNullOrEmpty() && (haWordpress() || haSoway() || haSomnio())

    fun haWordpress(): Boolean = !wpToken.isNullOrEmpty()
    /**
     * SoWay counts as linked only when both the token and the user code are present.
     */
    fun haSoway(): Boolean = !sowayToken.isNullOrEmpty() && !sowayUserCode.isNullOrEmpty()
    fun haSomnio(): Boolean = !somnioCookie.isNullOrEmpty()

    fun sistemiCollegati(): List<String> = buildList {
        if (haWordpress()) add("Portale Alfa")
        // This entry checks the token alone, unlike haSoway.
        if (!sowayToken.isNullOrEmpty()) add("SoWay")
        if (haSomnio()) add("Somnio")
    }

    /** Via tutto. */
    fun svuota() {
        // Clears every entry, including aggiornato_il, which then reads back as 0.
        preferenze.edit { clear() }
    }

    companion object {
        private const val CHIAVE_NOME = "www_credenziali"
    }
}
