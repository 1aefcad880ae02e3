package eu.taldevo.somnio

import android.content.Context
import android.net.Uri
import android.webkit.WebView

/**
 * Il riproduttore unico di Somnio. Conosce coda e libreria, e dietro di loro
 * sceglie da solo il tubo giusto: per i file usa il lettore nativo, per i
 * video di YouTube la pagina incorporata. Un solo punto da cui tutti
 * comandano, così i comandi non sanno più se la traccia è un file o un video.
 */
class Riproduttore(
    private val ctx: Context,
    private val libreria: Libreria,
    private val coda: Coda,
) : SessioneSonno.Uscita {

    private val file = Lettore(ctx)
    private var tubo: LettoreYoutube? = null
    private var volumeCorrente = 0.7f
    private var suonando = false

    /** Scatta al cambio traccia, con la voce appena caricata (null se la coda è vuota). */
    var alCambioTraccia: ((Libreria.Voce?) -> Unit)? = null

    /** Vista del video, quando si riproduce da YouTube. */
    val vistaVideo: WebView? get() = tubo?.vista

    // uscite audio per i file
    fun usciteCollegate() = file.usciteCollegate()
    var cuscinoMac: String
        get() = file.cuscinoMac
        set(v) { file.cuscinoMac = v; file.applicaCuscino() }
    var volumeBip: Int
        get() = file.volumeBip
        set(v) { file.volumeBip = v }

    /**
     * Carica la traccia corrente. [daCapo] la fa ripartire dall'inizio; senza,
     * riprende dal segno. [poi] scatta quando è davvero pronta a partire.
     */
    fun prepara(daCapo: Boolean = false, poi: () -> Unit = {}) {
        // The callback fires before the null check, so listeners also receive null when the queue
        // is empty, and [poi] still runs.
        val voce = coda.corrente()
        alCambioTraccia?.invoke(voce)
        if (voce == null) { poi(); return }
        val dove = if (daCapo) 0 else voce.posizione
        when (voce.tipo) {
            Libreria.Voce.Tipo.FILE -> {
                // Only one pipe stays alive. A file track tears down the YouTube page, and a video
                // track closes the native player.
                spegniTubo()
                file.inCerchio = coda.inCerchio()
                file.alTermine = { avanzaDaSolo() }
                file.prepara(Uri.fromFile(libreria.fileDi(voce))) {
                    // Seeking waits until the file is prepared. A saved position of 0 skips the
                    // seek.
                    if (dove > 0) file.vaiA(dove)
                    poi()
                }
            }
            Libreria.Voce.Tipo.YOUTUBE -> {
                file.chiudi()
                // An existing YouTube page is reused across tracks and is created only when none
                // exists.
                val t = tubo ?: LettoreYoutube(ctx).also { tubo = it }
                t.alTermine = { avanzaDaSolo() }
                // The stored volume is pushed again on every load, before [poi], so a fresh video
                // starts at the current level.
                t.quandoPronto = { t.volume(volumeCorrente); poi() }
                t.carica(voce.riferimento, dove, coda.inCerchio())
            }
        }
    }

    /**
     * The position is saved before the queue moves, so it is recorded for the track being left.
     * Playback resumes only if it was already playing.
     */
    fun avanti(daCapo: Boolean = true) { salvaPosizione(); coda.avanti(); prepara(daCapo) { if (suonando) riprendi() } }
    fun indietro(daCapo: Boolean = true) { salvaPosizione(); coda.indietro(); prepara(daCapo) { if (suonando) riprendi() } }
    fun vaiATraccia(i: Int) { salvaPosizione(); coda.vaiA(i); prepara(false) { if (suonando) riprendi() } }

    /** Il brano è finito da solo: si passa al successivo (solo se la coda ha più di una traccia). */
    private fun avanzaDaSolo() {
        // With one track or none, nothing happens here. Any repeat then depends only on the
        // in-circle setting passed to the player.
        if (coda.quante <= 1) return
        coda.avanti()
        prepara(daCapo = true) { riprendi() }
    }

    // ----- comandi

    override fun volume(v: Float) {
        // The value is clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0. The same value goes to
        // both pipes, so a later switch keeps it.
        volumeCorrente = v.coerceIn(0f, 1f)
        file.volume(volumeCorrente)
        tubo?.volume(volumeCorrente)
    }

    override fun riprendi() {
        suonando = true
        val voce = coda.corrente()
        // When there is no current track, the call goes to the file player.
        if (voce?.tipo == Libreria.Voce.Tipo.YOUTUBE) tubo?.avvia() else file.riprendi()
    }

    override fun ferma() {
        suonando = false
        salvaPosizione()
        tubo?.pausa()
        file.ferma()
    }

    override fun bip(acceso: Boolean) = file.bip(acceso)

    fun spostaDi(secondi: Int) {
        if (coda.corrente()?.tipo == Libreria.Voce.Tipo.YOUTUBE)
            // The video position arrives asynchronously, so the seek is computed inside the
            // callback. For example, at 42 with +10 the seek goes to 52.
            tubo?.chiediPosizione { s -> tubo?.vaiA(s + secondi) }
        else file.vaiA(file.posizioneSec() + secondi)
    }

    fun vaiA(secondi: Int) {
        if (coda.corrente()?.tipo == Libreria.Voce.Tipo.YOUTUBE) tubo?.vaiA(secondi)
        else file.vaiA(secondi)
    }

    /** Memorizza dove siamo, per riprendere da lì la prossima volta. */
    fun salvaPosizione() {
        val voce = coda.corrente() ?: return
        when (voce.tipo) {
            Libreria.Voce.Tipo.FILE -> file.posizioneSec().let { voce.posizione = it; libreria.segnaPosizione(voce.id, it) }
            // For video, the position is written only when the page answers, not before this call
            // returns.
            Libreria.Voce.Tipo.YOUTUBE -> tubo?.chiediPosizione { voce.posizione = it; libreria.segnaPosizione(voce.id, it) }
        }
    }

    private fun spegniTubo() { tubo?.chiudi(); tubo = null }

    fun chiudi() { salvaPosizione(); file.chiudi(); spegniTubo() }
}
