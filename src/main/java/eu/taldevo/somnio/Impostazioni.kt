package eu.taldevo.somnio

import android.content.Context
import android.content.SharedPreferences

/**
 * Impostazioni dell'app, salvate nelle SharedPreferences, con i loro valori predefiniti.
 */

object Impostazioni {
    /**
     * Every setting shares this single private file, so azzera clears all of them together.
     */
    private const val PREF = "somnio_impostazioni"

    /**
     * Opened again on every get and set; none of the values is cached in this object.
     */
    private fun Context.preferenze() =
        getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Volume iniziale, da 0 a 1. */
    var Context.volumeBase: Float
        get() = preferenze().getFloat("volume_base", 0.7f)
        set(v) = preferenze().edit().putFloat("volume_base", v.coerceIn(0f, 1f)).apply()

    /** Valore in percento, limitato fra 10 e 90. */
    var Context.calaControllo: Int
        get() = preferenze().getInt("cala_controllo", 50)
        set(v) = preferenze().edit().putInt("cala_controllo", v.coerceIn(10, 90)).apply()

    /** Volume del bip, in percento (1–100). */
    var Context.volumeBip: Int
        get() = preferenze().getInt("volume_bip", 25)
        set(v) = preferenze().edit().putInt("volume_bip", v.coerceIn(1, 100)).apply()

    /** Durata della dissolvenza in millisecondi (0–30 000). */
    var Context.dissolvenzaMs: Int
        get() = preferenze().getInt("dissolvenza_ms", 4_000)
        set(v) = preferenze().edit().putInt("dissolvenza_ms", v.coerceIn(0, 30_000)).apply()

    /** Attesa per il risveglio, fra 10 e 120. */
    var Context.attesaRisveglio: Int
        get() = preferenze().getInt("attesa_risveglio", 60)
        set(v) = preferenze().edit().putInt("attesa_risveglio", v.coerceIn(10, 120)).apply()

    /** Minuti del timer (1–480). */
    var Context.minutiTimer: Int
        get() = preferenze().getInt("minuti_timer", 30)
        set(v) = preferenze().edit().putInt("minuti_timer", v.coerceIn(1, 480)).apply()

    /** Minuti del modo smart (5–180). */
    var Context.minutiSmart: Int
        get() = preferenze().getInt("minuti_smart", 30)
        set(v) = preferenze().edit().putInt("minuti_smart", v.coerceIn(5, 180)).apply()

    /** Se usare lo schermo nero; attivo per impostazione predefinita. */
    var Context.schermoNero: Boolean
        get() = preferenze().getBoolean("schermo_nero", true)
        set(v) = preferenze().edit().putBoolean("schermo_nero", v).apply()

    /** Modo predefinito, "smart" se non impostato. */
    var Context.modoPredefinito: String
        get() = preferenze().getString("modo", "smart") ?: "smart"
        set(v) = preferenze().edit().putString("modo", v).apply()

    /** Se la coda va riprodotta in ordine casuale. */
    var Context.codaCasuale: Boolean
        get() = preferenze().getBoolean("coda_casuale", false)
        set(v) = preferenze().edit().putBoolean("coda_casuale", v).apply()

    /** Latitudine; se assente la si stima dal fuso orario. */
    var Context.latitudine: Float
        get() = preferenze().getFloat("latitudine", Sole.latitudineDalFuso().toFloat())
        set(v) = preferenze().edit().putFloat("latitudine", v.coerceIn(-90f, 90f)).apply()

    /** Longitudine; se assente la si stima dal fuso orario. */
    var Context.longitudine: Float
        get() = preferenze().getFloat("longitudine", Sole.longitudineDalFuso().toFloat())
        set(v) = preferenze().edit().putFloat("longitudine", v.coerceIn(-180f, 180f)).apply()

    /** Indirizzo MAC del cuscino associato, vuoto se nessuno. */
    var Context.cuscinoMac: String
        get() = preferenze().getString("cuscino_mac", "") ?: ""
        set(v) = preferenze().edit().putString("cuscino_mac", v).apply()

    /** Cancella tutte le impostazioni. */
    fun azzera(ctx: Context) {
        // apply writes to disk asynchronously; after this, every getter returns its default, and
        // location goes back to the time-zone estimate.
        ctx.preferenze().edit().clear().apply()
    }

    /** Durate in minuti proposte come scelte rapide. */
    val PRESET_MINUTI = listOf(15, 30, 45, 60, 90, 120)
}
