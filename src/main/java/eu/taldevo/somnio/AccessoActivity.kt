package eu.taldevo.somnio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.accesso.Google
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La schermata di ingresso.
 *
 * Ha due facce in un solo file: l'utente passa da una all'altra
 * ("non ho ancora un account" / "ho gia' un account").
 *
 * Le modalita' di ingresso sono due:
 *
 *   - Google: email, nome e id token arrivano in un solo flusso; se manca
 *     l'account si chiede il numero WhatsApp.
 *   - email e password.
 */
class AccessoActivity : Activity() {

    private lateinit var forziere: Forziere
    internal lateinit var accesso: Accesso
    private lateinit var google: Google
    private val ambito = CoroutineScope(Dispatchers.Main)

    // La radice: si ricostruisce ad ogni cambio di vista, cosi' non resta
    // niente di vecchio a fare capolino sotto a quello nuovo.
    private lateinit var radice: LinearLayout
    internal lateinit var avviso: TextView

    // Vero mentre l'account viene creato o letto.
    internal var inCorso = false

    // Se Google ha gia' restituito l'identita' ma manca il numero, la si
    // tiene qui mentre si chiede il telefono.
    internal var identitaGoogle: Google.Identita? = null

    // Vero se la schermata mostra "Entra" invece di "Crea il tuo account".
    private var giaIscritto = false

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        accesso = Accesso(forziere)
        google = Google(this)

        // Gia' autenticato: si va dritti al lettore.
        if (forziere.autenticato()) {
            // The renewal is launched on the activity scope, and the reader is opened right away
            // without waiting for it to finish.
            rinnovaSeServe()
            vaiAlLettore()
            return
        }
        costruisci()
    }

    // ----------------------------------------------------------------------
    //  Le viste
    // ----------------------------------------------------------------------
    private fun costruisci() {
        val c = this
        val sfondo = ContextCompat.getColor(c, R.color.somnio_sfondo)

        // A new root is created on every call, so the notice and fields from the previous mode are
        // dropped along with it.
        radice = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(sfondo)
            setPadding(Stile.dp(c, 24), Stile.dp(c, 40), Stile.dp(c, 24), Stile.dp(c, 32))
        }

        radice.addView(ImageView(c).apply { setImageResource(R.drawable.logo_somnio) },
            LinearLayout.LayoutParams(Stile.dp(c, 72), Stile.dp(c, 72)).apply {
                bottomMargin = Stile.dp(c, 20)
            })
        radice.addView(Stile.titolo(c, "Somnio"))
        radice.addView(Stile.nota(c, "Il cuscino intelligente con Sleep App integrata."),
            Stile.margineSotto(c, 28))

        // Le due modalita' di ingresso, in un riquadro solo.
        val box = Stile.card(c)

        box.addView(
            Stile.sottotitolo(c, if (giaIscritto) "Bentornato" else "Crea il tuo account"),
            Stile.margineSotto(c, 4)
        )
        box.addView(
            Stile.nota(
                c,
                if (giaIscritto) "Entra con l'account che usi su Somnio."
                else "Un account solo per il cuscino, la libreria e i tuoi servizi.",
            ),
            Stile.margineSotto(c, 20)
        )

        // --- Google, in cima al riquadro. -----------------------------------
        box.addView(
            Stile.bottoneGoogle(
                c,
                if (giaIscritto) "Accedi con Google" else "Continua con Google",
            ) { conGoogle() },
            Stile.margineSotto(c, 16)
        )

        // --- oppure: stessa funzione, ma con email e password. -------------
        box.addView(Stile.separatore(c, "oppure"), Stile.margineSotto(c, 16))

        val nome = Stile.campo(c, "Nome", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val email = Stile.campo(c, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val telefono = Stile.campo(c, "WhatsApp (es. +39333...)", InputType.TYPE_CLASS_PHONE)
        val password = Stile.campo(c, "Password (almeno 8 caratteri)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // Nome e telefono servono solo a creare l'account: se c'e' gia', non
        // si vedono nemmeno.
        if (!giaIscritto) {
            box.addView(nome, Stile.margineSotto(c, 12))
        }
        box.addView(email, Stile.margineSotto(c, 12))
        if (!giaIscritto) {
            box.addView(telefono, Stile.margineSotto(c, 12))
        }
        box.addView(password, Stile.margineSotto(c, 16))

        // Reassigned on every rebuild, so mostra always targets the notice of the current layout.
        avviso = Stile.errore(c)
        box.addView(avviso, Stile.margineSotto(c, 12))

        box.addView(
            Stile.bottoneOro(c, if (giaIscritto) "Entra" else "Registrati") {
                if (giaIscritto) {
                    // The email is trimmed but the password is passed as typed, so leading and
                    // trailing spaces count.
                    entra(email.text.toString().trim(), password.text.toString())
                } else {
                    iscrivi(
                        email.text.toString().trim(),
                        nome.text.toString().trim(),
                        password.text.toString(),
                        ripulisciNumero(telefono.text.toString()),
                    )
                }
            }
        )
        radice.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Il cambio di modalita', in fondo.
        radice.addView(
            Stile.bottoneContorno(
                c,
                if (giaIscritto) "Non ho ancora un account" else "Ho già un account",
            ) {
                // The flag is flipped first, because costruisci reads it to choose every label and
                // field.
                giaIscritto = !giaIscritto
                costruisci()
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Stile.dp(c, 16) }
        )

        setContentView(
            ScrollView(c).apply {
                setBackgroundColor(sfondo)
                addView(radice,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                )
            }
        )
    }

    // ----------------------------------------------------------------------
    //  Google
    // ----------------------------------------------------------------------
    private fun conGoogle() {
        lavora("Un momento...") {
            when (val risposta = google.entra(this, false)) {
                is Google.Esito.Annullato -> null            // ha solo cambiato idea
                is Google.Esito.Fallito -> Accesso.Esito(false, risposta.messaggio)
                is Google.Esito.Riuscito -> {
                    val i = risposta.identita
                    val esito = withContext(Dispatchers.IO) {
                        accesso.accediConGoogle(i.idToken, i.email, i.nome)
                    }
                    // Riuscito, oppure pronto ad aspettare il numero. Solo in
                    // quest'ultimo caso l'identita' serve ancora.
                    if (esito == null) {
                        identitaGoogle = i
                        // The empty message is the signal that lavora turns into the phone prompt
                        // instead of showing an error.
                        Accesso.Esito(false, "")            // "" = chiedi il telefono
                    } else esito
                }
            }
        }
    }

    /// Chiede il numero WhatsApp, che l'identita' Google non porta con se'.
    internal fun chiediTelefono() {
        val i = identitaGoogle ?: return
        val c = this

        val box = Stile.card(c)
        box.addView(Stile.sottotitolo(c, "Manca solo una cosa"), Stile.margineSotto(c, 4))
        box.addView(
            Stile.nota(
                c,
                "Ciao ${i.nome}. Per completare la registrazione serve il tuo numero " +
                    "WhatsApp: e' il recapito con cui confermiamo l'account."
            ),
            Stile.margineSotto(c, 16)
        )

        val telefono = Stile.campo(c, "WhatsApp (es. +393331234567)", InputType.TYPE_CLASS_PHONE)
        box.addView(telefono, Stile.margineSotto(c, 12))

        // The notice is recreated for this screen and reassigned, so later calls to mostra write
        // into the visible box and not into the detached one from costruisci.
        avviso = Stile.errore(c)
        box.addView(avviso, Stile.margineSotto(c, 12))

        box.addView(
            Stile.bottoneOro(c, "Completa la registrazione") {
                val pulito = ripulisciNumero(telefono.text.toString())
                if (!numeroValido(pulito)) {
                    mostra("Scrivi il numero col prefisso, es. +393331234567.")
                } else lavora("Creazione dell'account...") {
                    withContext(Dispatchers.IO) {
                        // Con Google la password e' generata a caso: l'utente
                        // non la conosce, l'accesso passa dall'id token.
                        val pwd = java.util.UUID.randomUUID().toString() +
                            java.util.UUID.randomUUID().toString().take(8)
                        // The id token is passed along so the account is tied to the Google
                        // identity and not to the random password.
                        accesso.registra(i.email, i.nome, pwd, pulito, i.idToken)
                    }
                }
            }
        )

        // The root is cleared and refilled in place. The ScrollView set in costruisci stays as the
        // content view.
        radice.removeAllViews()
        radice.addView(ImageView(c).apply { setImageResource(R.drawable.logo_somnio) },
            LinearLayout.LayoutParams(Stile.dp(c, 72), Stile.dp(c, 72)).apply {
                bottomMargin = Stile.dp(c, 20)
            })
        radice.addView(Stile.titolo(c, "Somnio"))
        radice.addView(Stile.nota(c, i.email), Stile.margineSotto(c, 28))
        radice.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // ----------------------------------------------------------------------
    //  Email e password
    // ----------------------------------------------------------------------
    /// Registra, dopo aver controllato in locale i campi.
    private fun iscrivi(email: String, nome: String, password: String, telefono: String) {
        val errore = controlla(email, nome, password, telefono)
        if (errore != null) {
            mostra(errore)
            return
        }
        lavora("Creazione dell'account...") {
            withContext(Dispatchers.IO) { accesso.registra(email, nome, password, telefono) }
        }
    }

    /// Entra con email e password.
    private fun entra(email: String, password: String) {
        // Only emptiness is checked here. Format checks apply only when registering.
        if (email.isEmpty() || password.isEmpty()) {
            mostra("Servono email e password.")
            return
        }
        lavora("Accesso...") {
            withContext(Dispatchers.IO) { accesso.accedi(email, password) }
        }
    }

    // ----------------------------------------------------------------------
    //  Controlli
    // ----------------------------------------------------------------------
    private fun controlla(email: String, nome: String, password: String, telefono: String): String? {
        // The checks run in this order, and only the first failing one is reported.
        if (nome.isEmpty()) return "Scrivi il tuo nome."
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return "Questa email non sembra valida."
        if (password.length < 8) return "La password deve avere almeno 8 caratteri."
        // Cleaning a number that is already clean leaves it unchanged, so cleaning it again here
        // is harmless.
        if (!numeroValido(ripulisciNumero(telefono))) {
            return "Scrivi il numero WhatsApp col prefisso, es. +393331234567."
        }
        return null
    }

    /**
     * Strips spaces, dashes, parentheses and dots. For example, " +39 (333) 123-4567 " becomes
     * "+393331234567".
     */
    private fun ripulisciNumero(grezzo: String): String =
        grezzo.trim().replace("[\\s\\-().]".toRegex(), "")

    /// Un "+" seguito da 8 a 15 cifre.
    private fun numeroValido(pulito: String): Boolean =
        Regex("^\\+[0-9]{8,15}$").matches(pulito)

    // ----------------------------------------------------------------------
    //  Supporto
    // ----------------------------------------------------------------------
    /**
     * Esegue il lavoro in background mentre l'avviso scrive qualcosa, poi apre
     * il lettore se e' andata bene o, senza messaggio, chiede il telefono.
     */
    private fun lavora(attesa: String, blocco: suspend () -> Accesso.Esito?) {
        // Sets the busy flag before launching, so a second tap on any button that starts work is
        // ignored while the work runs.
        if (inCorso) return
        inCorso = true
        mostra(attesa, errore = false)
        ambito.launch {
            // An exception from the block does not escape the coroutine, except a cancellation. It
            // becomes a failed outcome, and its message is shown in red.
            val esito = try {
                blocco()
            } catch (fermato: CancellationException) {
                throw fermato
            } catch (e: Exception) {
                Accesso.Esito(false, "Qualcosa non ha funzionato: ${e.message}")
            }
            // Cleared before the outcome is handled, so the user can retry right after an error
            // message appears.
            inCorso = false
            when {
                esito == null -> {
                    // L'utente ha chiuso da solo: tutto tranquillo, niente rosso.
                    avviso.visibility = View.GONE
                }
                esito.riuscito -> vaiAlLettore()
                // "" vuol dire: identita' Google senza account, manca il telefono.
                esito.messaggio.isEmpty() && identitaGoogle != null -> chiediTelefono()
                else -> mostra(esito.messaggio)
            }
        }
    }

    private fun mostra(testo: String, errore: Boolean = true) {
        avviso.text = testo
        avviso.setTextColor(
            ContextCompat.getColor(this, if (errore) R.color.somnio_errore else R.color.somnio_testo_tenue)
        )
        avviso.visibility = View.VISIBLE
    }

    /**
     * Rinnova il codice WP, se il forziere dice che serve.
     */
    private fun rinnovaSeServe() {
        // Returns without launching anything when the vault reports that no renewal is needed.
        if (!forziere.codiceWpDaRinnovare()) return
        ambito.launch {
            withContext(Dispatchers.IO) { accesso.rinnovaCodiceWp() }
        }
    }

    internal fun vaiAlLettore() {
        startActivity(Intent(this, LettoreActivity::class.java))
        // Finishing removes this screen from the back stack, so pressing back from the reader does
        // not return to login.
        finish()   // non si torna qui col tasto indietro
    }
}
