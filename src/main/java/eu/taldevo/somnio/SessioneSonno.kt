package eu.taldevo.somnio

import android.os.Handler
import android.os.Looper

/**
 * La sessione di sonno: solo tempi e decisioni. Un battito al secondo sul
 * thread principale fa scorrere il conto alla rovescia, che [Ascoltatore]
 * riceve; per agire sulla riproduzione scrive su [Uscita].
 *
 * Due modi. A _tempo_ allo scadere si ferma. Da _Smart_, allo scadere apre
 * un controllo: abbassa il volume, suona il bip e attende una conferma.
 * Se arriva entro l'attesa, riparte con la durata di partenza; altrimenti
 * la sessione si ferma.
 */
class SessioneSonno(private val uscita: Uscita) {

    /** Dove la sessione agisce: volume, pausa, ripresa e bip. */
    interface Uscita {
        fun volume(v: Float)
        fun ferma()
        fun bip(acceso: Boolean)
        fun riprendi()
    }

    /** Gli aggiornamenti che chi usa Somnio può scegliere di mostrare. */
    interface Ascoltatore {
        fun conteggio(secondi: Int) {}
        fun controlloRisveglio(secondiRimasti: Int) {}
        fun controlloChiuso(sveglio: Boolean) {}
        fun finita() {}
    }

    enum class Stato { FERMA, ASCOLTO, CONTROLLO }

    /** A tempo: finisce allo scadere. Smart: allo scadere abbassa il volume e chiede se si è ancora svegli. */
    enum class Modo { TEMPO, SMART }

    // riceve il conto alla rovescia e gli esiti del controllo
    var ascoltatore: Ascoltatore? = null

    var stato: Stato = Stato.FERMA
        private set

    private val mano = Handler(Looper.getMainLooper())

    private var modo = Modo.SMART
    private var durataSec = 0          // la durata di partenza (per ripartire)
    private var attesaSec = 60
    private var volumeBase = 0.7f
    private var calaPercento = 50
    private var dissolvenzaMs = 4000

    private var scadenza = 0L
    private var battito: Runnable? = null
    private var rampa: Runnable? = null

    /** Parte ascoltando. [modo]: A tempo fissato, o Smart con controllo anti-sonno. */
    fun avvia(modo: Modo,
              durataSec: Int, attesaSec: Int,
              volumeBase: Float, calaPercento: Int, dissolvenzaMs: Int) {
        // Any running session is cleared without notifying [Ascoltatore.finita].
        ferma(avvisa = false)
        this.modo = modo
        this.durataSec = durataSec
        this.attesaSec = attesaSec
        this.volumeBase = volumeBase
        this.calaPercento = calaPercento
        this.dissolvenzaMs = dissolvenzaMs
        uscita.volume(volumeBase)
        uscita.riprendi()
        iniziaAscolto()
    }

    private fun iniziaAscolto() {
        stato = Stato.ASCOLTO
        // The deadline is wall-clock based, so late ticks do not accumulate drift. The listener
        // gets the full duration at once.
        scadenza = System.currentTimeMillis() + durataSec * 1000L
        ascoltatore?.conteggio(durataSec)
        battito?.let { mano.removeCallbacks(it) }
        val r = object : Runnable {
            override fun run() {
                // Integer division truncates, so 1500 ms left reports 1, and anything under 1000
                // ms ends the phase.
                val rim = ((scadenza - System.currentTimeMillis()) / 1000L).toInt()
                if (rim > 0) { ascoltatore?.conteggio(rim); mano.postDelayed(this, 1000) }
                else {
                    ascoltatore?.conteggio(0)
                    when (modo) {
                        Modo.TEMPO -> concludi()
                        Modo.SMART -> apriControllo(attesaSec)
                    }
                }
            }
        }
        battito = r; mano.postDelayed(r, 1000)
    }

    /** Apre il controllo: abbassa il volume, suona il bip e attende [secondi] una conferma; senza, conclude. */
    fun apriControllo(secondi: Int) {
        stato = Stato.CONTROLLO
        // Both phases share [battito], so a single removal in [ferma] cancels whichever tick is
        // pending.
        battito?.let { mano.removeCallbacks(it) }
        abbassaPiano()
        uscita.bip(true)
        scadenzaControllo = System.currentTimeMillis() + secondi * 1000L
        ascoltatore?.controlloRisveglio(secondi)
        val r = object : Runnable {
            override fun run() {
                val rim = ((scadenzaControllo - System.currentTimeMillis()) / 1000L).toInt()
                if (rim > 0) { ascoltatore?.controlloRisveglio(rim); mano.postDelayed(this, 1000) }
                else { ascoltatore?.controlloChiuso(false); concludi() }
            }
        }
        battito = r; mano.postDelayed(r, 1000)
    }

    /** Conferma utente durante il controllo: riparte ascoltando. */
    fun sonoSveglio() {
        if (stato != Stato.CONTROLLO) return
        // The ramp is stopped first. Otherwise a pending step would overwrite the restored base
        // volume.
        fermaRampa(); uscita.bip(false); uscita.volume(volumeBase)
        ascoltatore?.controlloChiuso(true)
        uscita.riprendi()
        iniziaAscolto()
    }

    /** Ferma tutto; con [avvisa] segnala la fine se la sessione era attiva. */
    fun ferma(avvisa: Boolean = true) {
        battito?.let { mano.removeCallbacks(it) }; battito = null
        fermaRampa()
        uscita.bip(false)
        // This is read before the state is reset, so [finita] fires only for a session that was
        // actually running.
        val eraAttiva = stato != Stato.FERMA
        stato = Stato.FERMA
        uscita.ferma()
        if (avvisa && eraAttiva) ascoltatore?.finita()
    }

    private fun concludi() = ferma(avvisa = true)

    /** Riparte da capo con l'ascolto, se la sessione è attiva. */
    fun ricomincia() { if (stato != Stato.FERMA) { fermaRampa(); uscita.bip(false); uscita.volume(volumeBase); iniziaAscolto() } }

    private var scadenzaControllo = 0L

    private fun abbassaPiano() {
        fermaRampa()
        val da = volumeBase
        // With a base of 0.7 and 50 percent, the target is 0.35. At 100 percent it goes to
        // silence.
        val a = volumeBase * (1f - calaPercento / 100f)
        if (dissolvenzaMs <= 0) { uscita.volume(a); return }
        // Steps are 100 ms each. For example, 4000 ms gives 40 steps, and anything under 200 ms
        // still gives at least one step.
        val passi = (dissolvenzaMs / 100).coerceAtLeast(1); var fatto = 0
        val r = object : Runnable {
            override fun run() {
                fatto++
                val f = (fatto.toFloat() / passi).coerceIn(0f, 1f)
                uscita.volume(da - (da - a) * f)
                if (fatto < passi) mano.postDelayed(this, 100)
            }
        }
        rampa = r; mano.postDelayed(r, 100)
    }

    private fun fermaRampa() { rampa?.let { mano.removeCallbacks(it) }; rampa = null }
}
