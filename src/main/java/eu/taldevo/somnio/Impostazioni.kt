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
    fun getVolumeBase(ctx: Context): Float = ctx.preferenze().getFloat("volume_base", 0.7f)
    fun setVolumeBase(ctx: Context, v: Float) = ctx.preferenze().edit().putFloat("volume_base", v.coerceIn(0f, 1f)).apply()

    /** Valore in percento, limitato fra 10 e 90. */
    fun getCalaControllo(ctx: Context): Int = ctx.preferenze().getInt("cala_controllo", 50)
    fun setCalaControllo(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("cala_controllo", v.coerceIn(10, 90)).apply()

    /** Volume del bip, in percento (1–100). */
    fun getVolumeBip(ctx: Context): Int = ctx.preferenze().getInt("volume_bip", 25)
    fun setVolumeBip(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("volume_bip", v.coerceIn(1, 100)).apply()

    /** Durata della dissolvenza in millisecondi (0–30 000). */
    fun getDissolvenzaMs(ctx: Context): Int = ctx.preferenze().getInt("dissolvenza_ms", 4_000)
    fun setDissolvenzaMs(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("dissolvenza_ms", v.coerceIn(0, 30_000)).apply()

    /** Attesa per il risveglio, fra 10 e 120. */
    fun getAttesaRisveglio(ctx: Context): Int = ctx.preferenze().getInt("attesa_risveglio", 60)
    fun setAttesaRisveglio(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("attesa_risveglio", v.coerceIn(10, 120)).apply()

    /** Minuti del timer (1–480). */
    fun getMinutiTimer(ctx: Context): Int = ctx.preferenze().getInt("minuti_timer", 30)
    fun setMinutiTimer(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("minuti_timer", v.coerceIn(1, 480)).apply()

    /** Minuti del modo smart (5–180). */
    fun getMinutiSmart(ctx: Context): Int = ctx.preferenze().getInt("minuti_smart", 30)
    fun setMinutiSmart(ctx: Context, v: Int) = ctx.preferenze().edit().putInt("minuti_smart", v.coerceIn(5, 180)).apply()

    /** Se usare lo schermo nero; attivo per impostazione predefinita. */
    fun getSchermoNero(ctx: Context): Boolean = ctx.preferenze().getBoolean("schermo_nero", true)
    fun setSchermoNero(ctx: Context, v: Boolean) = ctx.preferenze().edit().putBoolean("schermo_nero", v).apply()

    /** Modo predefinito, "smart" se non impostato. */
    fun getModoPredefinito(ctx: Context): String = ctx.preferenze().getString("modo", "smart") ?: "smart"
    fun setModoPredefinito(ctx: Context, v: String) = ctx.preferenze().edit().putString("modo", v).apply()

    /** Se la coda va riprodotta in ordine casuale. */
    fun getCodaCasuale(ctx: Context): Boolean = ctx.preferenze().getBoolean("coda_casuale", false)
    fun setCodaCasuale(ctx: Context, v: Boolean) = ctx.preferenze().edit().putBoolean("coda_casuale", v).apply()

    /** Latitudine; se assente la si stima dal fuso orario. */
    fun getLatitudine(ctx: Context): Float = ctx.preferenze().getFloat("latitudine", Sole.latitudineDalFuso().toFloat())
    fun setLatitudine(ctx: Context, v: Float) = ctx.preferenze().edit().putFloat("latitudine", v.coerceIn(-90f, 90f)).apply()

    /** Longitudine; se assente la si stima dal fuso orario. */
    fun getLongitudine(ctx: Context): Float = ctx.preferenze().getFloat("longitudine", Sole.longitudineDalFuso().toFloat())
    fun setLongitudine(ctx: Context, v: Float) = ctx.preferenze().edit().putFloat("longitudine", v.coerceIn(-180f, 180f)).apply()

    /** Indirizzo MAC del cuscino associato, vuoto se nessuno. */
    fun getCuscinoMac(ctx: Context): String = ctx.preferenze().getString("cuscino_mac", "") ?: ""
    fun setCuscinoMac(ctx: Context, v: String) = ctx.preferenze().edit().putString("cuscino_mac", v).apply()

    /** Cancella tutte le impostazioni. */
    fun azzera(ctx: Context) {
        // apply writes to disk asynchronously; after this, every getter returns its default, and
        // location goes back to the time-zone estimate.
        ctx.preferenze().edit().clear().apply()
    }

    /** Durate in minuti proposte come scelte rapide. */
    val PRESET_MINUTI = listOf(15, 30, 45, 60, 90, 120)
}
