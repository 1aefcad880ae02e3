package eu.taldevo.somnio

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Il sole vero: alba, tramonto e altezza, con le formule della NOAA.
 */
object Sole {

    private fun rad(g: Double) = g * PI / 180
    private fun gradi(r: Double) = r * 180 / PI

    /** Equazione del tempo (minuti) e declinazione (radianti) per l'anno frazionario [gamma]. */
    private fun effemeridi(gamma: Double): Pair<Double, Double> {
        // Minutes of time. 229.18 is 1440/2π, turning the radian series into minutes.
        val eqTempo = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
            0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        val declinazione = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
            0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
            0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        return eqTempo to declinazione
    }

    /**
     * Alba e tramonto in minuti della giornata locale (il fuso di [giorno]), oppure null se quel
     * giorno il sole non sorge o non tramonta.
     */
    fun albaETramonto(lat: Double, lon: Double, giorno: Calendar = Calendar.getInstance()): Pair<Double, Double>? {
        // The fractional year here ignores the hour. Day 1 gives gamma 0.
        val (eqTempo, decl) = effemeridi(2 * PI / 365 * (giorno.get(Calendar.DAY_OF_YEAR) - 1))
        // 90,833°: il centro del sole sotto l'orizzonte, con la rifrazione e il raggio del disco.
        val cosH = cos(rad(90.833)) / (cos(rad(lat)) * cos(decl)) - tan(rad(lat)) * tan(decl)
        // |cosH| > 1 means the sun stays up or stays down all day.
        if (cosH < -1 || cosH > 1) return null
        val h = gradi(acos(cosH))
        // The offset at that instant, in minutes, including daylight saving. UTC+2 gives 120.
        val fuso = giorno.timeZone.getOffset(giorno.timeInMillis) / 60_000.0
        // Wraps into 0..1440. The second modulo is needed because % keeps the sign: -30 becomes
        // 1410.
        fun locale(m: Double) = ((m + fuso) % 1440 + 1440) % 1440
        // 4 minutes per degree. 720 is noon in UTC minutes. Sunrise is the earlier hour angle (lon
        // + h).
        return locale(720 - 4 * (lon + h) - eqTempo) to locale(720 - 4 * (lon - h) - eqTempo)
    }

    /** Altezza del sole sull'orizzonte adesso, in gradi. */
    fun altezzaGradi(lat: Double, lon: Double): Double {
        val ora = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val minutiUtc = ora.get(Calendar.HOUR_OF_DAY) * 60.0 + ora.get(Calendar.MINUTE) + ora.get(Calendar.SECOND) / 60.0
        // Here the fractional year includes the hour: noon UTC adds nothing.
        val (eqTempo, decl) = effemeridi(2 * PI / 365 * (ora.get(Calendar.DAY_OF_YEAR) - 1 + (minutiUtc / 60 - 12) / 24))
        val angoloOrario = rad((minutiUtc + eqTempo + 4 * lon) / 4 - 180)
        val seno = sin(rad(lat)) * sin(decl) + cos(rad(lat)) * cos(decl) * cos(angoloOrario)
        // The clamp keeps rounding just past ±1 from giving NaN in asin.
        return gradi(asin(seno.coerceIn(-1.0, 1.0)))
    }

    /** Stima della latitudine dal fuso orario: il continente del suo nome. */
    fun latitudineDalFuso(): Double = when (TimeZone.getDefault().id.substringBefore('/')) {
        "America" -> 35.0
        "Asia" -> 30.0
        "Africa" -> 5.0
        "Australia" -> -30.0
        "Antarctica" -> -75.0
        "Pacific", "Indian" -> -15.0
        else -> 45.0   // Europa e Atlantico, e i fusi senza continente
    }

    /** Stima della longitudine: quindici gradi per ogni ora di scarto da UTC, entro ±180. */
    fun longitudineDalFuso(): Double = (TimeZone.getDefault().rawOffset / 3_600_000.0 * 15).let { if (it > 180) it - 360 else it }
}
