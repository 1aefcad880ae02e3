package eu.taldevo.somnio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Motore audio di Somnio. Riproduce il file con [MediaPlayer], suona la
 * campanella periodica e instrada l'audio sul cuscino bluetooth se collegato.
 * Implementa [SessioneSonno.Uscita] per essere pilotato dalla sessione.
 */
class Lettore(private val ctx: Context) : SessioneSonno.Uscita {

    private var mp: MediaPlayer? = null
    private val mano = Handler(Looper.getMainLooper())
    private var pulsazione: Runnable? = null
    private var tono: AudioTrack? = null
    private var volumeCorrente = 0.7f

    var cuscinoMac: String = ""
    var volumeBip: Int = 25
    var inCerchio: Boolean = true
    var alTermine: (() -> Unit)? = null

    fun prepara(uri: Uri, poi: () -> Unit = {}) {
        // Releases any earlier player and stops the chime before a new source is loaded.
        chiudi()
        mp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            setDataSource(ctx, uri)
            // Looping is read only here; changing inCerchio later affects only whether alTermine
            // fires on completion.
            isLooping = inCerchio
            setOnCompletionListener { if (!inCerchio) alTermine?.invoke() }
            // Routing and volume are applied only once prepared, then the caller's callback runs.
            setOnPreparedListener {
                applicaCuscino()
                volume(volumeCorrente)
                poi()
            }
            prepareAsync()
        }
    }

    fun vaiA(secondi: Int) {
        // Milliseconds are Int: beyond about 2147483 s the product overflows.
        runCatching { mp?.seekTo((secondi * 1000).coerceAtLeast(0)) }
    }
    fun posizioneSec(): Int = runCatching { (mp?.currentPosition ?: 0) / 1000 }.getOrDefault(0)
    fun staSuonando(): Boolean = runCatching { mp?.isPlaying ?: false }.getOrDefault(false)

    override fun volume(v: Float) {
        volumeCorrente = v.coerceIn(0f, 1f)
        runCatching { mp?.setVolume(volumeCorrente, volumeCorrente) }
    }

    override fun riprendi() = runCatching { if (mp?.isPlaying != true) mp?.start() }.let { }
    override fun ferma() = runCatching { if (mp?.isPlaying == true) mp?.pause() }.let { }

    /** Bip: campanella VERA, non un buzzer.
     *
     *  Una campanella non è una nota: è un insieme di parziali INARMONICI,
     *  che decadono a velocità diverse (i più alti muoiono prima). Lo
     *  “shimmer” viene dal loro leggero disallineamento nel tempo. Qui
     *  sommiamo 5 parziali, ciascuno un seno a frequenza fissa con il
     *  proprio decadimento esponenziale. Ogni struck (~ogni 4 s) si
     *  riaccende e si spegne da sola. Niente clic d’attacco. */
    override fun bip(acceso: Boolean) {
        // Any previous schedule is cancelled first, so repeated calls with true never stack
        // several 4 s loops.
        pulsazione?.let { mano.removeCallbacks(it) }
        pulsazione = null
        if (!acceso) {
            // The track is released and nulled so the next strike builds a new one, picking up the
            // current cushion routing.
            runCatching { tono?.pause(); tono?.flush(); tono?.release() }
            tono = null
            return
        }
        pulsazione = object : Runnable {
            override fun run() {
                suonaCampanella()
                // Reschedules itself on the main looper every 4000 ms until bip(false) or chiudi
                // removes it.
                mano.postDelayed(this, 4000)
            }
        }.also { mano.post(it) }
    }

    private fun suonaCampanella() {
        // Any failure while building or writing the tone is swallowed, so a missing chime never
        // stops the repeating schedule.
        runCatching {
            val durSec = 2.0                       // la coda sfuma entro questo tempo
            // At 44100 samples per second and 2.0 s, one strike is 88200 samples, 176400 bytes of
            // 16-bit PCM.
            val n = (FREQ_CAMPIONE * durSec).toInt()
            // rapporti parziali + ampiezza + decadimento (1/s): alti più corti
            val spec = arrayOf(
                Triple(1.00, 1.00f, 1.2),          // fondamentale (il "la" 880 Hz)
                Triple(2.02, 0.55f, 2.0),
                Triple(2.41, 0.35f, 2.8),
                Triple(3.47, 0.22f, 4.0),
                Triple(4.81, 0.12f, 5.5),
            )
            val f0 = 880.0
            val omega = 2 * PI * f0
            var norma = 0.0
            // Sum of partial amplitudes, 2.24; dividing by it keeps the mixed sample within -1..1.
            for (s in spec) norma += s.second
            // With volumeBip 25 the peak is about 32767 * 0.25 * 0.6 ≈ 4915; the 0.6 leaves
            // headroom even at 100.
            val amp = Short.MAX_VALUE * (volumeBip / 100f) * 0.6f
            val pcm = ShortArray(n)
            for (i in 0 until n) {
                val t = i / FREQ_CAMPIONE.toDouble()
                var v = 0.0
                for (s in spec) v += s.second * exp(-s.third * t) * sin(omega * s.first * t)
                v /= norma                          // tienimi ≤ 1
                // micro-fade d’ENTRATA (8 ms) contro il clic d’attacco
                if (i < 352) v *= i / 352.0
                pcm[i] = (amp * v).toInt().toShort()
            }
            // The track is created once with a static buffer sized for n samples and reused on
            // every strike; n must not grow past that size.
            val t = tono ?: nuovoTono(n).also { tono = it }
            // Pausing first, and rewinding the static buffer after the write, lets every strike
            // start from the top, even if the previous one is still sounding or has reached its end.
            t.pause(); t.flush()
            t.write(pcm, 0, n)
            t.reloadStaticData()
            t.play()
        }
    }

    /** Crea la traccia della campanella: instradata sul cuscino se collegato. */
    private fun nuovoTono(campioni: Int): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(FREQ_CAMPIONE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(campioni * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
            .also { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching { it.setPreferredDevice(dispositivoCuscino()) } }

    // ── cuscino bluetooth ────────────────────────────────────────────────
    fun applicaCuscino() {
        // setPreferredDevice needs API 28; older devices keep default routing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching { mp?.setPreferredDevice(dispositivoCuscino()) }
    }

    private fun dispositivoCuscino(): AudioDeviceInfo? {
        // With no address saved, null lets the system choose the output.
        if (cuscinoMac.isBlank()) return null
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        return runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && it.address == cuscinoMac
            }
        }.getOrNull()
    }

    /** Uscite audio bluetooth collegate, come coppie (nome, indirizzo). */
    fun usciteCollegate(): List<Pair<String, String>> {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        return runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
                .map { (it.productName?.toString() ?: "Cuscino") to it.address }
        }.getOrDefault(emptyList())
    }

    /**
     * Safe to call repeatedly; every step tolerates a null or already released player.
     */
    fun chiudi() {
        bip(false)
        runCatching { mp?.release() }
        mp = null
    }

    companion object { private const val FREQ_CAMPIONE = 44100 }
}
