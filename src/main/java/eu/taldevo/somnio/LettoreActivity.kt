/*
 * Checks that the user is signed in, then connects a library, a play queue, a player and a sleep
 * session, and shows them in four tabs. Every state change rebuilds the whole tab area through
 * disegna. When a session starts, a full-screen veil covers the tabs and takes every touch. The
 * veil turns taps and swipes into session commands. The session reports back through the
 * Ascoltatore callbacks, which repaint the veil, and finita or esci close it. A 30-second Handler
 * tick keeps the clock and the sky current, but it only runs while the veil is down and the
 * activity is in the foreground.
 */
package eu.taldevo.somnio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Famiglia
import eu.taldevo.accesso.Forziere
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Quattro schede: il Lettore, la Libreria, le Opzioni e la Guida.
 *
 * Quando la sessione parte, il resto sparisce e resta il velo nero: tempo,
 * tocchi, scorrimenti.
 */
class LettoreActivity : Activity(), SessioneSonno.Ascoltatore {

    /**
     * Chooses which tab disegna builds; changing it shows nothing until disegna runs again.
     */
    private enum class Scheda { LETTORE, LIBRERIA, IMPOSTAZIONI, GUIDA }

    /**
     * These are set in onCreate only after the sign-in check passes; when it fails they stay
     * uninitialised, so onDestroy has to test sessione before touching it.
     */
    private lateinit var forziere: Forziere
    private lateinit var libreria: Libreria
    private lateinit var coda: Coda
    private lateinit var riproduttore: Riproduttore
    private lateinit var sessione: SessioneSonno

    /**
     * This is the root container; contenuto is its first child and velo its second, so the veil is
     * drawn above the tabs.
     */
    private lateinit var pila: FrameLayout
    private lateinit var contenuto: LinearLayout
    private lateinit var velo: TextView
    /**
     * Replaced by a new instance on every banner() call; it is nullable because nothing exists
     * before the first redraw.
     */
    private var cielo: Cielo? = null

    /**
     * The clock and date views are nullable and rebuilt on each redraw, so aggiornaOrologio can
     * run safely before any header exists.
     */
    private var orologio: TextView? = null
    private var dataDelGiorno: TextView? = null

    /**
     * Starts on the player tab; the buttons and provaRapida change it and then redraw.
     */
    private var scheda = Scheda.LETTORE
    /**
     * Replaced in onCreate by the saved default; the two mode buttons change it and save it again.
     */
    private var modo = SessioneSonno.Modo.SMART

    // Gesti al buio: i tocchi si contano a mano.
    private var tocchi = 0
    /**
     * Time in milliseconds of the last tap counted by contaTocchi, used both to group taps and to
     * spot the last tap of a burst.
     */
    private var ultimoTocco = 0L
    /**
     * Position and time of the last ACTION_DOWN, compared at ACTION_UP to tell a swipe, a long
     * press and a tap apart.
     */
    private var xGiu = 0f
    private var yGiu = 0f
    private var giuA = 0L

    /**
     * Bound to the main looper, so every Runnable posted here may safely touch views.
     */
    private val mano = Handler(Looper.getMainLooper())
    /**
     * Refreshes the clock and then reposts itself every 30 seconds; each start first calls
     * removeCallbacks so that two chains never run at once.
     */
    private val battito = object : Runnable {
        override fun run() { aggiornaOrologio(); mano.postDelayed(this, 30_000) }
    }

    /**
     * The last remaining-seconds value reported by the session, or null when no session is
     * showing. The player tab prints it, a single tap replays it, and chiudiVelo clears it.
     */
    private var ultimoConteggio: Int? = null
    // Vero nei cinque secondi dopo un tocco solo: il conto si vede anche a schermo nero.
    private var inVista = false

    /**
     * Request code for the file picker, checked again in onActivityResult.
     */
    private val SCELTA_FILE = 1

    /**
     * Builds the collaborators in dependency order: the player needs the library and the queue,
     * and the session needs the player.
     */
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        // Without sign-in the activity hands over to the sign-in screen and finishes before
        // creating anything else.
        if (!forziere.autenticato()) {
            startActivity(Intent(this, AccessoActivity::class.java))
            finish()
            return
        }
        // The library is scoped to the account email; "ospite" is used when there is no email.
        libreria = Libreria(this, forziere.email ?: "ospite")
        // The shuffle flag is restored before the queue is filled, so the first fill already uses
        // it.
        coda = Coda().also { it.casuale = Impostazioni.getCodaCasuale(this) }
        // The player starts with the saved output device address and chime volume.
        riproduttore = Riproduttore(this, libreria, coda).also {
            it.cuscinoMac = Impostazioni.getCuscinoMac(this)
            it.volumeBip = Impostazioni.getVolumeBip(this)
            // Lo schermo segue ogni cambio traccia; col velo su, il cielo rifatto resta fermo.
            it.alCambioTraccia = { mano.post { disegna(); if (velo.visibility == View.VISIBLE) cielo?.sospendi() } }
        }
        // The session drives the player and reports back to this activity.
        sessione = SessioneSonno(riproduttore).also { it.ascoltatore = this }
        // Only the exact saved string "tempo" selects timer mode; any other value, or none at all,
        // gives SMART.
        modo = if (Impostazioni.getModoPredefinito(this) == "tempo") SessioneSonno.Modo.TEMPO
               else SessioneSonno.Modo.SMART

        // The whole library is loaded into the queue before the first draw, so the player tab can
        // already show a current track.
        coda.imposta(libreria.tutte())
        costruisci()
    }

    /**
     * Runs once per onCreate and builds the two stacked layers; after this, disegna rebuilds only
     * the lower layer.
     */
    private fun costruisci() {
        pila = FrameLayout(this)
        // Sets the app background on the root container, so it shows behind both layers.
        pila.setBackgroundColor(ContextCompat.getColor(this, R.color.somnio_sfondo))

        contenuto = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The tab layer fills the whole root container and sits beneath the veil.
        pila.addView(contenuto, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The veil starts hidden. Its touch listener sends every event to gesto, which always
        // returns true, so while the veil is shown no touch reaches the tabs below it.
        velo = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 64f
            setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_testo))
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
            setOnTouchListener { _, e -> gesto(e) }
        }
        // Added after contenuto, so it lies on top in the FrameLayout.
        pila.addView(velo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The root container becomes the activity's whole content view.
        setContentView(pila)
        // The first draw runs here, once both layers exist.
        disegna()
    }

    // ── Le schede ─────────────────────────────────────────────────────────

    private fun disegna() {
        // Drops every view of the previous draw, including the old sky, clock and date views;
        // banner() builds new ones and reassigns the fields.
        contenuto.removeAllViews()
        contenuto.addView(banner())
        contenuto.addView(barraSchede())

        // Holds only the content of the selected tab, with side and bottom padding but none on
        // top.
        val corpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(24))
        }
        // Exactly one builder fills corpo, chosen by the current tab.
        when (scheda) {
            Scheda.LETTORE     -> schedaLettore(corpo)
            Scheda.LIBRERIA    -> schedaLibreria(corpo)
            Scheda.IMPOSTAZIONI-> schedaImpostazioni(corpo)
            Scheda.GUIDA       -> schedaGuida(corpo)
        }
        // With height 0 and weight 1, the ScrollView takes all the height left under the header
        // and the tab bar.
        contenuto.addView(
            ScrollView(this).apply { addView(corpo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
        )
    }

    // La testata sta sotto la barra di stato. Misuriamo quanto: lo stesso
    // numero serve a mettere l'immagine del cielo dietro la barra e il
    // contenuto sotto.
    private fun banner(): View {
        // Reads the platform's status bar height resource. If it is missing (id 0) or the lookup
        // throws, 28dp is used instead.
        val barraStato = runCatching {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id > 0) resources.getDimensionPixelSize(id) else dp(28)
        }.getOrDefault(dp(28))
        // Example: a 72 px status bar plus 118dp that comes to 354 px gives a 426 px header, so
        // the sky extends behind the status bar.
        val altezzaTestata = barraStato + dp(118)

        // A FrameLayout lets the text column below be laid over the sky at the same height.
        val testata = FrameLayout(this)

        // A fresh sky is built from the saved latitude and longitude, so changes made in the
        // options tab appear here after the next redraw.
        cielo = Cielo(this, Impostazioni.getLatitudine(this).toDouble(), Impostazioni.getLongitudine(this).toDouble())
        testata.addView(cielo, FrameLayout.LayoutParams(MATCH_PARENT, altezzaTestata))

        // Top padding is the status bar height plus 10dp, so the clock starts just below the
        // status bar.
        val sopra = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), barraStato + dp(10), dp(20), dp(12))
        }
        // This row holds the logo and the clock, centred vertically.
        val ora = Stile.rigaOrizzontale(this).apply { gravity = Gravity.CENTER_VERTICAL }
        ora.addView(ImageView(this).apply { setImageResource(R.drawable.logo_somnio) },
            LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(12) })
        // The time is formatted once here; between redraws, aggiornaOrologio updates this same
        // view.
        orologio = TextView(this).apply {
            text = SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date())
            textSize = 34f
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_testo))
            letterSpacing = -0.02f
        }
        ora.addView(orologio)
        sopra.addView(ora)

        dataDelGiorno = TextView(this).apply {
            val data = SimpleDateFormat("EEEE d MMMM", Locale.ITALIAN).format(Date())
            // Italian weekday names come out in lower case, so only the first character is
            // upper-cased.
            text = data.replaceFirstChar { it.uppercase() }
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_testo_tenue))
        }
        sopra.addView(dataDelGiorno)

        // Promemoria: l'ultima cosa in lista.
        val prossima = coda.elenco().lastOrNull()
        // The reminder line shows the last queued item's name, or a prompt in gold when the queue
        // is empty.
        sopra.addView(TextView(this).apply {
            text = if (prossima == null) "Aggiungi un brano alla playlist"
                   else "In coda per ultimo: ${prossima.nome}"
            textSize = 12f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(this@LettoreActivity,
                if (prossima == null) R.color.somnio_oro else R.color.somnio_testo_tenue))
            setPadding(0, dp(4), 0, 0)
            // Only the empty-queue prompt can be tapped; it jumps to the library tab.
            if (prossima == null) setOnClickListener { scheda = Scheda.LIBRERIA; disegna() }
        })

        // The text column gets the same height as the sky, so it lines up over it.
        testata.addView(sopra, FrameLayout.LayoutParams(MATCH_PARENT, altezzaTestata))
        return testata
    }

    /**
     * Called by battito. It updates the existing views in place instead of redrawing, so the tab
     * state and scroll position stay as they are.
     */
    private fun aggiornaOrologio() {
        orologio?.text = SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date())
        dataDelGiorno?.let { v ->
            val d = SimpleDateFormat("EEEE d MMMM", Locale.ITALIAN).format(Date())
            v.text = d.replaceFirstChar { it.uppercase() }
        }
        // Runs with every tick, and battito only runs while the veil is down, so the sky moves
        // again only when it can be seen.
        cielo?.riprendi()
    }

    /**
     * Builds one equal-width pill per tab; a pill is highlighted when its tab equals scheda, and
     * tapping it switches the tab and redraws.
     */
    private fun barraSchede(): View = Stile.rigaOrizzontale(this).apply {
        setPadding(dp(16), dp(16), dp(16), dp(12))
        // A local helper adds one pill with 3dp margins on each side.
        fun voce(s: Scheda, nome: String) {
            addView(
                Stile.pastiglia(this@LettoreActivity, nome, scheda == s) { scheda = s; disegna() },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(3); rightMargin = dp(3) },
            )
        }
        voce(Scheda.LETTORE, "Lettore")
        voce(Scheda.LIBRERIA, "Libreria")
        voce(Scheda.IMPOSTAZIONI, "Opzioni")
        voce(Scheda.GUIDA, "Guida")
    }

    // ── Lettore ───────────────────────────────────────────────────────────

    private fun schedaLettore(c: LinearLayout) {
        // The now-playing card.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "In riproduzione"), Stile.margineSotto(this@LettoreActivity, 8))

            // A null current item means the queue is empty, so only a hint is shown.
            val ora = coda.corrente()
            if (ora == null) {
                addView(Stile.nota(this@LettoreActivity,
                    "Niente in coda. Vai in Libreria e aggiungi qualcosa."))
            } else {
                addView(Stile.sottotitolo(this@LettoreActivity, ora.nome))
                addView(Stile.nota(this@LettoreActivity,
                    "Traccia ${coda.posizione() + 1} di ${coda.quante}" +
                    if (coda.casuale) "  •  casuale" else ""))

                // Per YouTube il video va nella card, sopra i comandi.
                if (ora.tipo == Libreria.Voce.Tipo.YOUTUBE) {
                    // The player keeps one video view across redraws. It is first detached from
                    // the card of the previous draw, because a view with a parent cannot be added
                    // again.
                    riproduttore.vistaVideo?.let { web ->
                        (web.parent as? ViewGroup)?.removeView(web)
                        addView(web, LinearLayout.LayoutParams(MATCH_PARENT, dp(200)).apply { topMargin = dp(12) })
                    }
                }

                addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                    setPadding(0, dp(12), 0, 0)
                    // Steps the player back and redraws at once; the track-change callback set in
                    // onCreate redraws as well.
                    addView(Stile.pastiglia(this@LettoreActivity, "Precedente", false) {
                        riproduttore.indietro(); disegna()
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })
                    // Steps the player forward and redraws, the same way as the back button.
                    addView(Stile.pastiglia(this@LettoreActivity, "Successiva", false) {
                        riproduttore.avanti(); disegna()
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(6) })
                })
            }
        }, Stile.margineSotto(this, 12))

        // Modalita' + minuti
        c.addView(Stile.card(this).apply {
            // The card for choosing between timer mode and smart mode.
            addView(Stile.etichetta(this@LettoreActivity, "Come addormentarti"), Stile.margineSotto(this@LettoreActivity, 10))

            addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                // Choosing a mode saves it as the string that onCreate reads back, so it becomes
                // the default on the next launch.
                addView(Stile.pastiglia(this@LettoreActivity, "A tempo", modo == SessioneSonno.Modo.TEMPO) {
                    modo = SessioneSonno.Modo.TEMPO; Impostazioni.setModoPredefinito(this@LettoreActivity, "tempo"); disegna()
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })
                addView(Stile.pastiglia(this@LettoreActivity, "Smart", modo == SessioneSonno.Modo.SMART) {
                    modo = SessioneSonno.Modo.SMART; Impostazioni.setModoPredefinito(this@LettoreActivity, "smart"); disegna()
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(6) })
            }, Stile.margineSotto(this@LettoreActivity, 12))

            // The note is built from the current saved values of the chosen mode, so it always
            // matches what a session would use.
            addView(Stile.nota(this@LettoreActivity,
                if (modo == SessioneSonno.Modo.SMART)
                    "Dopo ${Impostazioni.getMinutiSmart(this@LettoreActivity)} minuti il volume cala e una campanellina " +
                    "ti chiede se dormi. Se non rispondi entro ${Impostazioni.getAttesaRisveglio(this@LettoreActivity)} secondi, tutto si spegne."
                else
                    "Dopo ${Impostazioni.getMinutiTimer(this@LettoreActivity)} minuti si spegne, senza chiedere niente."),
                Stile.margineSotto(this@LettoreActivity, 12))

            // Timer mode shows fixed preset buttons; smart mode shows a slider instead.
            if (modo == SessioneSonno.Modo.TEMPO) {
                addView(Stile.etichetta(this@LettoreActivity, "Minuti"), Stile.margineSotto(this@LettoreActivity, 8))
                addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                    // Each preset is highlighted when it equals the saved minutes; tapping it
                    // saves the value and redraws to move the highlight.
                    Impostazioni.PRESET_MINUTI.forEach { m ->
                        addView(Stile.pastiglia(this@LettoreActivity, "$m",
                            Impostazioni.getMinutiTimer(this@LettoreActivity) == m) {
                            Impostazioni.setMinutiTimer(this@LettoreActivity, m); disegna()
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(2); rightMargin = dp(2) })
                    }
                })
            } else {
                // The slider's range is 5 to 180 in steps of 5. It saves without redrawing, so the
                // note above shows the old value until the next redraw.
                addView(Stile.cursore(this@LettoreActivity, "Minuti prima del controllo",
                    5, 180, 5, Impostazioni.getMinutiSmart(this@LettoreActivity),
                    { "${it.toInt()} min" }) { Impostazioni.setMinutiSmart(this@LettoreActivity, it.toInt()) })
            }
        }, Stile.margineSotto(this, 12))

        // Shown only while a count exists; 125 seconds becomes "2:05".
        ultimoConteggio?.let {
            c.addView(
                Stile.titolo(this, "%d:%02d".format(it / 60, it % 60)),
                Stile.margineSotto(this, 8))
        }

        // A single button whose label and action follow the session state: FERMA starts a session,
        // any other state stops it.
        c.addView(Stile.bottoneOro(this,
            if (sessione.stato == SessioneSonno.Stato.FERMA) "Avvia" else "Ferma") {
            if (sessione.stato == SessioneSonno.Stato.FERMA) avvia() else esci()
        })
    }

    // ── Libreria ──────────────────────────────────────────────────────────

    private fun schedaLibreria(c: LinearLayout) {
        // The card for adding items from a file or a YouTube link.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Aggiungi"), Stile.margineSotto(this@LettoreActivity, 10))

            addView(Stile.bottoneContorno(this@LettoreActivity, "File audio dal telefono") {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*"))
                }, SCELTA_FILE)
            }, Stile.margineSotto(this@LettoreActivity, 10))

            // The text field whose content the button below reads when tapped.
            val campo = Stile.campo(this@LettoreActivity, "Incolla un link YouTube", 16)
            addView(campo, Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.bottoneContorno(this@LettoreActivity, "Aggiungi il video") {
                // A null result counts as a rejected link. On success the queue is rebuilt from
                // the library and the screen redrawn, so the new item shows.
                if (libreria.aggiungiYoutube(campo.text.toString()) == null) {
                    avvisa("Non e' un link YouTube. TikTok non e' ancora supportato.")
                } else {
                    coda.imposta(libreria.tutte()); disegna()
                }
            })
        }, Stile.margineSotto(this, 12))

        // Lists every library item, followed by the storage it uses.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "La tua libreria"), Stile.margineSotto(this@LettoreActivity, 10))
            val voci = libreria.tutte()
            if (voci.isEmpty()) {
                addView(Stile.nota(this@LettoreActivity, "Ancora niente. Aggiungi un file o un video."))
            } else {
                // Each row holds a weighted, single-line name and a delete pill.
                voci.forEach { v ->
                    addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, dp(8), 0, dp(8))
                        addView(TextView(this@LettoreActivity).apply {
                            text = v.nome; textSize = 15f; maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_testo))
                            // Tapping a name refills the queue from the library in library order,
                            // starting at that item. It then switches to the player tab and
                            // prepares the player with an empty callback, which loads the item
                            // without starting a session.
                            setOnClickListener {
                                val ordine = libreria.tutte()
                                coda.imposta(ordine, ordine.indexOfFirst { it.id == v.id })
                                scheda = Scheda.LETTORE
                                riproduttore.prepara { }
                                disegna()
                            }
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        // After a delete the queue is rebuilt, so it never holds the removed item.
                        addView(Stile.pastiglia(this@LettoreActivity, "Elimina", false) {
                            libreria.elimina(v.id); coda.imposta(libreria.tutte()); disegna()
                        })
                    })
                }
                // Shown only when the library has at least one item.
                addView(Stile.nota(this@LettoreActivity, occupazione()))
            }
        }, Stile.margineSotto(this, 12))

        // The shuffle switch and a note on how the queue repeats.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Coda"), Stile.margineSotto(this@LettoreActivity, 10))
            // The flag is saved and also set on the live queue at once, without a redraw.
            addView(Stile.interruttore(this@LettoreActivity, "Ordine casuale", coda.casuale) {
                coda.casuale = it; Impostazioni.setCodaCasuale(this@LettoreActivity, it)
            })
            addView(Stile.nota(this@LettoreActivity,
                "Con una traccia sola si ripete. Con piu' tracce si passa alla successiva e alla " +
                "fine si ricomincia: a decidere quando si smette e' il timer, non la fine del brano."))
        })
    }

    /**
     * Picks the unit by thresholds of 2^30 and 2^20 bytes. For example, 5,242,880 bytes is at
     * least 1,048,576, so it shows "5 MB", while 1.5 GiB shows "1.5 GB" with one decimal.
     */
    private fun occupazione(): String {
        val b = libreria.quantoOccupa()
        return when {
            b >= 1L shl 30 -> "Occupano %.1f GB su questo dispositivo.".format(b / 1024.0 / 1024 / 1024)
            b >= 1L shl 20 -> "Occupano %.0f MB su questo dispositivo.".format(b / 1024.0 / 1024)
            else -> "Occupano %.0f KB su questo dispositivo.".format(b / 1024.0)
        }
    }

    // ── Opzioni ───────────────────────────────────────────────────────────

    private fun schedaImpostazioni(c: LinearLayout) {
        // Sound settings. Each slider saves on change and none of them redraws.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Suono"), Stile.margineSotto(this@LettoreActivity, 10))

            // Volume is stored as a fraction and shown as a percent: 0.35 shows as 35, and
            // choosing 35 stores 35/100f, which is 0.35.
            addView(Stile.cursore(this@LettoreActivity, "Volume", 0, 100, 1,
                (Impostazioni.getVolumeBase(this@LettoreActivity) * 100).toInt(),
                { "${it.toInt()}%" }) { Impostazioni.setVolumeBase(this@LettoreActivity, it.toInt() / 100f) })

            // How far the volume drops at the check, as a percent from 10 to 90 in steps of 5.
            addView(Stile.cursore(this@LettoreActivity, "Quanto cala al controllo", 10, 90, 5,
                Impostazioni.getCalaControllo(this@LettoreActivity),
                { "-${it.toInt()}%" }) { Impostazioni.setCalaControllo(this@LettoreActivity, it.toInt()) })

            // The chime volume is saved and also pushed to the player, because the player keeps
            // its own copy, which was set in onCreate.
            addView(Stile.cursore(this@LettoreActivity, "Volume della campanellina", 1, 100, 1,
                Impostazioni.getVolumeBip(this@LettoreActivity),
                { "${it.toInt()}%" }) {
                Impostazioni.setVolumeBip(this@LettoreActivity, it.toInt()); riproduttore.volumeBip = it.toInt()
            })

            // The fade is stored in milliseconds but edited in whole seconds: 7 stores 7000.
            // Integer division shows a stored 2500 as 2, and 0 is labelled "immediata".
            addView(Stile.cursore(this@LettoreActivity, "Discesa del volume", 0, 20, 1,
                Impostazioni.getDissolvenzaMs(this@LettoreActivity) / 1000,
                { if (it.toInt() == 0) "immediata" else "${it.toInt()} s" }) {
                Impostazioni.setDissolvenzaMs(this@LettoreActivity, it.toInt() * 1000)
            })

            addView(Stile.nota(this@LettoreActivity,
                "Al controllo il volume CALA e suona una campanellina. Sul sito il volume sale al " +
                "massimo: cosi' pero' ti sveglia, e chi si sveglia risponde — la domanda si falsa da sola."))
        }, Stile.margineSotto(this, 12))

        // How many seconds the user has to answer the wake-up check, from 10 to 120 in steps of 5.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Controllo del risveglio"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.cursore(this@LettoreActivity, "Tempo per rispondere", 10, 120, 5,
                Impostazioni.getAttesaRisveglio(this@LettoreActivity),
                { "${it.toInt()} s" }) { Impostazioni.setAttesaRisveglio(this@LettoreActivity, it.toInt()) })
        }, Stile.margineSotto(this, 12))

        // The black-screen switch.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Schermo"), Stile.margineSotto(this@LettoreActivity, 10))
            // This setting is read again each time the veil is styled and on every countdown tick,
            // so a change applies from the next session.
            addView(Stile.interruttore(this@LettoreActivity, "Schermo nero mentre suona",
                Impostazioni.getSchermoNero(this@LettoreActivity)) { Impostazioni.setSchermoNero(this@LettoreActivity, it) })
        }, Stile.margineSotto(this, 12))

        // Da qui in poi: per dove finisce l'audio.
        c.addView(Stile.card(this).apply {
            // Output device selection.
            addView(Stile.etichetta(this@LettoreActivity, "Da dove esce l'audio"), Stile.margineSotto(this@LettoreActivity, 10))

            addView(Stile.nota(this@LettoreActivity,
                "Funziona con qualsiasi dispositivo Bluetooth: cuffie, auricolari, una cassa. " +
                "Il cuscino Somnio pero' e' fatto per questo — gli altoparlanti sono dentro, non " +
                "hai niente nelle orecchie e puoi girarti nel sonno."),
                Stile.margineSotto(this@LettoreActivity, 12))

            // Opens an external web page through apri, which shows a toast if nothing can open it.
            addView(Stile.bottoneContorno(this@LettoreActivity, "Scopri il cuscino Somnio") {
                apri("https://cuscino.example/#product")
            }, Stile.margineSotto(this@LettoreActivity, 14))

            // Each entry is a name paired with a device address. With none, only a pairing hint is
            // shown.
            val accoppiati = riproduttore.usciteCollegate()
            if (accoppiati.isEmpty()) {
                addView(Stile.nota(this@LettoreActivity,
                    "Nessun dispositivo Bluetooth collegato. Accoppialo dalle impostazioni del " +
                    "telefono, poi torna qui."))
            } else {
                // The phone-output pill is highlighted when the saved address is empty. Choosing
                // it stores an empty address in both the settings and the player.
                addView(Stile.pastiglia(this@LettoreActivity, "Uscita del telefono",
                    Impostazioni.getCuscinoMac(this@LettoreActivity).isEmpty()) {
                    Impostazioni.setCuscinoMac(this@LettoreActivity, ""); riproduttore.cuscinoMac = ""; disegna()
                }, Stile.margineSotto(this@LettoreActivity, 6))

                // A device is highlighted when its address matches the saved one. Choosing it
                // saves the address and hands it straight to the player before redrawing.
                accoppiati.forEach { (nome, mac) ->
                    addView(Stile.pastiglia(this@LettoreActivity, nome,
                        Impostazioni.getCuscinoMac(this@LettoreActivity) == mac) {
                        Impostazioni.setCuscinoMac(this@LettoreActivity, mac)
                        riproduttore.cuscinoMac = mac
                        disegna()
                    }, Stile.margineSotto(this@LettoreActivity, 6))
                }

            }
        }, Stile.margineSotto(this, 12))

        // Dove sei, per sapere quando sorge e tramonta il sole qui sopra.
        c.addView(Stile.card(this).apply {
            // Latitude and longitude, used only for the sky and for sunrise and sunset times.
            addView(Stile.etichetta(this@LettoreActivity, "Dove sei"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.nota(this@LettoreActivity,
                "Serve solo a sapere quando sorge e tramonta il sole, per il cielo qui sopra. " +
                "Partono dal fuso orario: correggile se vuoi l'ora esatta del tramonto. " +
                "Non chiediamo il permesso di posizione."),
                Stile.margineSotto(this@LettoreActivity, 12))
            // The sliders show the saved floats cut down to whole degrees. They save without
            // redrawing, so the sky and the sunrise line update on the next redraw.
            addView(Stile.cursore(this@LettoreActivity, "Latitudine", -60, 70, 1,
                Impostazioni.getLatitudine(this@LettoreActivity).toInt(),
                { "${it.toInt()}°" }) { Impostazioni.setLatitudine(this@LettoreActivity, it.toFloat()) })
            addView(Stile.cursore(this@LettoreActivity, "Longitudine", -180, 180, 1,
                Impostazioni.getLongitudine(this@LettoreActivity).toInt(),
                { "${it.toInt()}°" }) { Impostazioni.setLongitudine(this@LettoreActivity, it.toFloat()) })
            // A null result stands for a day with no sunrise or no sunset.
            val sole = Sole.albaETramonto(
                Impostazioni.getLatitudine(this@LettoreActivity).toDouble(),
                Impostazioni.getLongitudine(this@LettoreActivity).toDouble())
            // The first and second values are split into hours and minutes by dividing by 60: 413
            // becomes 06:53 and 1175.4 becomes 19:35.
            addView(Stile.nota(this@LettoreActivity,
                if (sole == null) "Qui il sole non sorge o non tramonta."
                else "Oggi: alba %02d:%02d, tramonto %02d:%02d".format(
                    (sole.first / 60).toInt(), (sole.first % 60).toInt(),
                    (sole.second / 60).toInt(), (sole.second % 60).toInt())))
        }, Stile.margineSotto(this, 12))

        // Prova: un giro completo in pochi secondi, controllo compreso.
        c.addView(Stile.card(this).apply {
            // The card for a quick smart-mode trial.
            addView(Stile.etichetta(this@LettoreActivity, "Prova rapida"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.nota(this@LettoreActivity,
                "Dieci secondi invece dei minuti, poi il volume cala, suona la campanellina e " +
                "hai tre secondi per toccare lo schermo. Serve a sentire com'e' senza aspettare mezz'ora."),
                Stile.margineSotto(this@LettoreActivity, 10))
            // Starts the shortened trial session from provaRapida.
            addView(Stile.bottoneContorno(this@LettoreActivity, "Prova la modalita' Smart") { provaRapida() })
        }, Stile.margineSotto(this, 12))

        // Shows the signed-in email and the linked services, plus sign-out.
        c.addView(Stile.card(this).apply {
            addView(Stile.etichetta(this@LettoreActivity, "Account"), Stile.margineSotto(this@LettoreActivity, 10))
            // An empty line is shown when there is no email.
            addView(Stile.nota(this@LettoreActivity, forziere.email ?: ""), Stile.margineSotto(this@LettoreActivity, 6))
            // The linked systems are joined with commas; an empty list prints "nessun servizio".
            addView(Stile.nota(this@LettoreActivity,
                "Collegato a: " + forziere.sistemiCollegati().joinToString(", ")
                    .ifEmpty { "nessun servizio" }), Stile.margineSotto(this@LettoreActivity, 12))
            // Sign-out closes the player first, then ends the session, then shows the sign-in
            // screen and finishes this activity.
            addView(Stile.bottoneContorno(this@LettoreActivity, "Esci dall'account") {
                riproduttore.chiudi()
                Accesso(forziere).esci()
                startActivity(Intent(this@LettoreActivity, AccessoActivity::class.java))
                finish()
            })
        })
    }

    // ── Guida ─────────────────────────────────────────────────────────────

    private fun schedaGuida(c: LinearLayout) {
        // Three setup steps, as static text.
        c.addView(Stile.card(this).apply {
            addView(Stile.sottotitolo(this@LettoreActivity, "Come funziona"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.nota(this@LettoreActivity,
                "1. Collega il cuscino Somnio via Bluetooth dalle impostazioni del telefono.\n\n" +
                "2. Metti in Libreria quello che ti fa addormentare: un file dal telefono o un video YouTube.\n\n" +
                "3. Premi Avvia. Lo schermo diventa nero e da quel momento comandi con i gesti."))
        }, Stile.margineSotto(this, 12))

        // The gesture list, as static text. It matches the thresholds used in gesto and
        // contaTocchi.
        c.addView(Stile.card(this).apply {
            addView(Stile.sottotitolo(this@LettoreActivity, "I gesti, al buio"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.nota(this@LettoreActivity,
                "Un tocco  —  mostra per qualche secondo quanto manca\n\n" +
                "Due tocchi  —  fa ripartire il conteggio da capo\n\n" +
                "Tre tocchi  —  esce\n\n" +
                "Scorri a destra  —  avanti di 30 secondi\n\n" +
                "Scorri a sinistra  —  indietro di 30 secondi\n\n" +
                "Tieni premuto  —  non fa niente, apposta: una mano appoggiata sullo schermo nel " +
                "sonno non deve far succedere nulla."))
        }, Stile.margineSotto(this, 12))

        // Explains smart mode, as static text.
        c.addView(Stile.card(this).apply {
            addView(Stile.sottotitolo(this@LettoreActivity, "La modalita' Smart"), Stile.margineSotto(this@LettoreActivity, 10))
            addView(Stile.nota(this@LettoreActivity,
                "Passati i minuti che hai scelto, il volume CALA piano e suona una campanellina: " +
                "e' la domanda \"stai ancora sveglio?\".\n\n" +
                "Se tocchi lo schermo, il conteggio riparte da capo col tempo pieno — eri sveglio, " +
                "quindi hai diritto a tutto il tempo, non al pezzetto che restava.\n\n" +
                "Se non tocchi niente, vuol dire che dormi: tutto si spegne."))
        }, Stile.margineSotto(this, 12))

        // Two weighted columns: services on the left, related apps on the right.
        c.addView(Stile.card(this).apply {
            val dueColonne = Stile.rigaOrizzontale(this@LettoreActivity)

            // Colonna sinistra: il proprio account e i servizi.
            val sinistra = LinearLayout(this@LettoreActivity).apply { orientation = LinearLayout.VERTICAL }
            sinistra.addView(Stile.etichetta(this@LettoreActivity, "Il tuo account vive qui"), Stile.margineSotto(this@LettoreActivity, 12))
            Famiglia.SERVIZI.forEach { s ->
                sinistra.addView(LinearLayout(this@LettoreActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 0, 0, dp(14))
                    setOnClickListener { apri("https://${s.indirizzo}") }
                    addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ImageView(this@LettoreActivity).apply {
                            setImageResource(ICONE[s.nome] ?: R.drawable.logo_somnio)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(8) })
                        addView(TextView(this@LettoreActivity).apply {
                            text = s.nome; textSize = 13f
                            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_testo))
                        })
                    })
                    addView(TextView(this@LettoreActivity).apply {
                        text = s.indirizzo; textSize = 11f
                        setTextColor(ContextCompat.getColor(this@LettoreActivity, R.color.somnio_oro))
                    })
                    addView(Stile.nota(this@LettoreActivity, s.aCosaServe).apply { textSize = 11f })
                })
            }
            // With weights 1.35 and 1, the left column gets about 57% of the width left after the
            // margins.
            dueColonne.addView(sinistra, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.35f).apply { rightMargin = dp(12) })

            // Colonna destra: le altre app, con il link per scaricare l'APK.
            val destra = LinearLayout(this@LettoreActivity).apply { orientation = LinearLayout.VERTICAL }
            // The right column lists the related apps for this package name, followed by one fixed
            // entry that is always appended last.
            destra.addView(Stile.etichetta(this@LettoreActivity, "Le altre app"), Stile.margineSotto(this@LettoreActivity, 12))
            (Famiglia.sorelleDi(packageName).map { AppSorella(
                ICONE_APP[it.nome] ?: R.drawable.logo_webagency, it.nome, it.scarica) } +
                AppSorella(R.drawable.logo_soway, "SoWay", SOWAY_SCARICA)).forEach { app ->
                destra.addView(LinearLayout(this@LettoreActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 0, 0, dp(14))
                    // Only an entry with a download link can be tapped. Without one, its icon is
                    // dimmed and its label says it is not published yet.
                    app.scarica?.let { url -> setOnClickListener { apri(url) } }
                    addView(Stile.rigaOrizzontale(this@LettoreActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(ImageView(this@LettoreActivity).apply {
                            setImageResource(app.icona)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            alpha = if (app.scarica == null) 0.35f else 1f   // chi non e' ancora uscito resta spento
                        }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(8) })
                        addView(TextView(this@LettoreActivity).apply {
                            text = app.nome; textSize = 13f
                            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@LettoreActivity,
                                if (app.scarica == null) R.color.somnio_testo_tenue else R.color.somnio_testo))
                        })
                    })
                    addView(TextView(this@LettoreActivity).apply {
                        text = if (app.scarica == null) "non ancora pubblicata" else "scarica l'APK"
                        textSize = 11f
                        setTextColor(ContextCompat.getColor(this@LettoreActivity,
                            if (app.scarica == null) R.color.somnio_testo_tenue else R.color.somnio_oro))
                    })
                })
            }
            // The right column takes the remaining weight of 1.
            dueColonne.addView(destra, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

            addView(dueColonne, Stile.margineSotto(this@LettoreActivity, 8))
            addView(Stile.nota(this@LettoreActivity, "Somnio — Bottega Digitale"))
        })
    }

    // ── Avvio e velo ──────────────────────────────────────────────────────

    private fun avvia() {
        // With an empty queue no session starts and a toast explains why.
        if (coda.vuota) { avvisa("Prima metti qualcosa in Libreria."); return }
        // The veil opens and the session starts only inside the prepare callback, once the player
        // is ready.
        riproduttore.prepara {
            apriVelo()
            // The minutes come from the current mode and are passed in seconds: 30 becomes 1800.
            val minuti = if (modo == SessioneSonno.Modo.SMART) Impostazioni.getMinutiSmart(this)
                         else Impostazioni.getMinutiTimer(this)
            sessione.avvia(modo, minuti * 60,
                Impostazioni.getAttesaRisveglio(this),
                Impostazioni.getVolumeBase(this),
                Impostazioni.getCalaControllo(this),
                Impostazioni.getDissolvenzaMs(this))
        }
    }

    private fun provaRapida() {
        // Uses the same empty-queue guard as avvia.
        if (coda.vuota) { avvisa("Prima metti qualcosa in Libreria."); return }
        // Switches to the player tab, so the redraw after the veil closes lands there.
        scheda = Scheda.LETTORE
        riproduttore.prepara {
            // The trial passes 10 seconds of listening and a 3-second answer window, but uses the
            // real volume, drop and fade settings.
            apriVelo()
            // 10 secondi di "sonno" e poi il controllo da tre secondi.
            sessione.avvia(SessioneSonno.Modo.SMART, 10, 3,
                Impostazioni.getVolumeBase(this),
                Impostazioni.getCalaControllo(this),
                Impostazioni.getDissolvenzaMs(this))
        }
    }

    /**
     * Suspends the sky, stops the clock tick and keeps the screen on. It resets the text size to
     * 64 because the wake-up check shrinks it to 44, and it clears any old text.
     */
    private fun apriVelo() {
        cielo?.sospendi()
        mano.removeCallbacks(battito)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        velo.visibility = View.VISIBLE
        // Raises the veil above the tab layer even after that layer's children were rebuilt.
        velo.bringToFront()
        velo.textSize = 64f
        velo.text = ""
        vestiVelo()
    }

    // Velo nero pieno se lo schermo nero e' attivo, altrimenti piu' tenue.
    private fun vestiVelo() {
        // The background depends on the black-screen setting, read again on every call, so it
        // follows changes made between sessions.
        velo.setBackgroundColor(
            if (Impostazioni.getSchermoNero(this)) ContextCompat.getColor(this, R.color.somnio_velo_pieno)
            else ContextCompat.getColor(this, R.color.somnio_velo_medio))
    }

    /**
     * Stops the session before closing the veil, so the redraw done by chiudiVelo sees the new
     * session state.
     */
    private fun esci() {
        sessione.ferma()
        chiudiVelo()
    }

    /**
     * Removes the tick and then posts it, so it runs at once and never twice. It then hides the
     * veil, lets the screen sleep again, forgets the last count and redraws.
     */
    private fun chiudiVelo() {
        mano.removeCallbacks(battito)
        mano.post(battito)
        velo.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ultimoConteggio = null
        disegna()
    }

    // ── Gesti ─────────────────────────────────────────────────────────────

    private fun gesto(e: MotionEvent): Boolean {
        // On DOWN it records where and when; the decision is made on UP. Other actions fall
        // through and are still consumed.
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { xGiu = e.x; yGiu = e.y; giuA = System.currentTimeMillis() }
            MotionEvent.ACTION_UP -> {
                val dx = e.x - xGiu
                val dy = e.y - yGiu
                val durata = System.currentTimeMillis() - giuA
                // The checks run in order, so a press of 500 ms or more is ignored even if it
                // moved. A swipe needs more than 50dp across and more horizontal than vertical
                // movement: dx −80dp with dy 20dp goes back 30 s, while dx 40dp counts as a tap.
                when {
                    // Tieni premuto: non fa niente, e' una scelta.
                    durata >= 500 -> return true
                    // Scorri di lato: 30 secondi avanti o indietro.
                    abs(dx) > dp(50) && abs(dx) > abs(dy) -> {
                        riproduttore.spostaDi(if (dx > 0) 30 else -30)
                        return true
                    }
                    else -> contaTocchi()
                }
            }
        }
        // Returning true for every action keeps the veil as the receiver of the UP that follows a
        // DOWN.
        return true
    }

    /**
     * Taps more than 500 ms apart start a new count; closer taps add to the current one.
     */
    private fun contaTocchi() {
        val adesso = System.currentTimeMillis()
        if (adesso - ultimoTocco > 500) tocchi = 0
        tocchi++
        ultimoTocco = adesso
        // Every tap schedules a check 500 ms later. A check skips itself if a newer tap came
        // within 450 ms, so only the check after the last tap of a burst acts. Example: taps at 0,
        // 300 and 600 ms are skipped at 500 and 800 and act at 1100 with 3, which calls esci.
        velo.postDelayed({
            if (System.currentTimeMillis() - ultimoTocco < 450) return@postDelayed
            when (tocchi) {
                1 -> {
                    // During the wake-up check a single tap confirms the user is awake; at any
                    // other time it reveals the countdown.
                    if (sessione.stato == SessioneSonno.Stato.CONTROLLO) sessione.sonoSveglio()
                    else mostraUnAttimo()
                }
                2 -> sessione.ricomincia()
                else -> esci()   // tre o piu': via tutto
            }
            // Reset after acting, so the next burst starts from zero.
            tocchi = 0
        }, 500)
    }

    // Un tocco solo: il velo si schiarisce per cinque secondi, poi torna com'era.
    private fun mostraUnAttimo() {
        // Lightens the veil and sets inVista, then replays the last count through conteggio, so
        // the number appears at once even with the black screen on.
        velo.setBackgroundColor(ContextCompat.getColor(this, R.color.somnio_velo_leggero))
        inVista = true
        ultimoConteggio?.let { conteggio(it) }
        velo.postDelayed({
            inVista = false
            // After five seconds the veil goes back to its normal shade, but only while the
            // session is still counting down. A session that has stopped in the meantime has
            // already closed the veil, and the wake-up check keeps its dense shade.
            if (sessione.stato == SessioneSonno.Stato.ASCOLTO) vestiVelo()
        }, 5000)
    }

    // ── Sessione ──────────────────────────────────────────────────────────

    override fun conteggio(secondi: Int) {
        // Stored for the player tab and for replay by a single tap.
        ultimoConteggio = secondi
        // With the black screen on, the countdown stays hidden and only appears in the last five
        // seconds, or for five seconds after a single tap. For example, 6 gives an empty text and
        // 5 shows "0:05".
        val nero = Impostazioni.getSchermoNero(this) && secondi > 5 && !inVista
        // 75 seconds shows as "1:15".
        velo.text = if (nero) "" else "%d:%02d".format(secondi / 60, secondi % 60)
    }

    /**
     * Darkens the veil and shrinks the text, so the remaining seconds and the prompt fit on two
     * lines, for example "12" over "Tocca lo schermo".
     */
    override fun controlloRisveglio(secondiRimasti: Int) {
        velo.setBackgroundColor(ContextCompat.getColor(this, R.color.somnio_velo_denso))
        velo.textSize = 44f
        velo.text = "$secondiRimasti\nTocca lo schermo"
    }

    /**
     * Restores the normal text size and background after the check, whatever the answer was.
     */
    override fun controlloChiuso(sveglio: Boolean) {
        velo.textSize = 64f
        vestiVelo()
    }

    /**
     * Saves the player position before the veil closes and the screen redraws.
     */
    override fun finita() {
        riproduttore.salvaPosizione()
        chiudiVelo()
    }

    // ── File scelto dal telefono ──────────────────────────────────────────

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION_REQUIRED_WHEN_DEPRECATION")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // Only picker results with RESULT_OK are handled; a cancel changes nothing.
        if (codice == SCELTA_FILE && esito == RESULT_OK) {
            // A result with no URI is ignored.
            dati?.data?.let { uri ->
                val nome = nomeDi(uri)
                // A null result means the copy failed. Otherwise the queue is refilled and the
                // screen redrawn, so the new file appears.
                if (libreria.aggiungiFile(uri, nome) == null) avvisa("Non sono riuscito a copiare il file.")
                else { coda.imposta(libreria.tutte()); disegna() }
            }
        }
    }

    /**
     * Asks the content provider for the display name. runCatching swallows any query failure, and
     * the early return from inside use still closes the cursor.
     */
    private fun nomeDi(uri: Uri): String {
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && c.moveToFirst()) return c.getString(i)
            }
        }
        // Falls back to the URI's last path segment, and to "Traccia" when there is none.
        return uri.lastPathSegment ?: "Traccia"
    }

    // ── Ciclo di vita ─────────────────────────────────────────────────────

    override fun onResume() {
        // The screen is rebuilt and the tick restarted only while the veil is down; during a
        // session the screen is left exactly as it was.
        super.onResume()
        if (velo.visibility != View.VISIBLE) { disegna(); mano.removeCallbacks(battito); mano.post(battito) }
    }

    /**
     * The tick stops while the activity is not in the foreground.
     */
    override fun onPause() { mano.removeCallbacks(battito); super.onPause() }

    /**
     * Stops the tick, then the session and then the player, in that order, before the base class
     * runs.
     */
    override fun onDestroy() {
        mano.removeCallbacks(battito)
        // Senza accesso onCreate esce prima di creare sessione e riproduttore.
        if (::sessione.isInitialized) {
            sessione.ferma(false)
            riproduttore.chiudi()
        }
        super.onDestroy()
    }

    // Col velo nero, il tasto indietro non deve tornare nella libreria da sotto.
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION_REQUIRED_WHEN_DEPRECATION")
    override fun onBackPressed() {
        if (velo.visibility == View.VISIBLE) return
        super.onBackPressed()
    }

    /**
     * Any failure to start the view intent, such as no app that can handle the link, becomes a
     * toast instead of a crash.
     */
    private fun apri(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { avvisa("Non riesco ad aprire $url") }
    }

    // Icone per nome; chi non e' in elenco prende quella predefinita.
    private val ICONE = mapOf(
        "Somnio" to R.drawable.logo_somnio,
        "Working With Web" to R.drawable.logo_webagency,
        "SoWay" to R.drawable.logo_soway,
    )
    /**
     * A separate map for the related-apps column, keyed by app name; names not listed fall back to
     * the web-agency logo where the map is used.
     */
    private val ICONE_APP = mapOf(
        "Somnio" to R.drawable.logo_somnio,
        "Creator" to R.drawable.logo_webagency,
        "Store" to R.drawable.logo_webagency,
    )
    // SoWay si scarica come APK.
    private val SOWAY_SCARICA = "https://sorella.example/agent/scarica/android"

    /**
     * Converts density-independent pixels to pixels through Stile, using this activity's display.
     */
    private fun dp(v: Int) = Stile.dp(this, v)

    /**
     * Every message to the user is a long toast.
     */
    private fun avvisa(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
}
