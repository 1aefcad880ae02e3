/*
 * Robolectric tests that pin down the app's rules: the credential store, settings defaults and
 * limits, sun times, the play queue, YouTube links and the library index, and the timing of sleep
 * sessions. Objects are built on the context from Banco.app. Persistence is checked by reading
 * back through a fresh instance or the raw file. The session tests hand SessioneSonno a Registro
 * as both its output and its listener, let time pass through Banco, then check the state.
 */
package eu.taldevo.somnio

import android.content.Context
import eu.taldevo.accesso.Forziere
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegoleTest {

    private val ctx: Context get() = Banco.app

    /**
     * Every string argument repeats the name, so an entry made from "a" has id "a", which the
     * togli calls below rely on.
     */
    private fun voce(nome: String) = Libreria.Voce(nome, nome, Libreria.Voce.Tipo.YOUTUBE, nome, 0L)

    @Test
    fun forziereCifraERitrova() {
        val f = Forziere(ctx)
        f.email = "ada@prova.example"
        f.wpUserId = 7
        // A fresh Forziere on the same context reads the values back, so they are persisted and
        // not only held in the instance.
        assertEquals("ada@prova.example", Forziere(ctx).email)
        assertEquals(7, Forziere(ctx).wpUserId)
        // The raw file must hold data, yet no key may contain "email" and no value the address, so
        // names and values are both stored transformed.
        val grezzo = ctx.getSharedPreferences("www_credenziali", Context.MODE_PRIVATE).all
        assertTrue(grezzo.isNotEmpty())
        assertFalse(grezzo.toString(), grezzo.keys.any { "email" in it } || grezzo.values.any { "ada@" in it.toString() })
        f.svuota()
        assertNull(Forziere(ctx).email)
        assertEquals(0L, f.aggiornatoIl)
    }

    @Test
    fun forziereSenzaChiaveRipiegaSenzaFermarsi() {
        // A directory now stands where the MasterKey stub keeps its key file, so that stub finds
        // the file present but cannot read it as text.
        File(ctx.noBackupFilesDir, "chiave_maestra").mkdirs()     // una chiave che non si legge
        val f = Forziere(ctx)
        f.email = "ada@prova.example"
        assertEquals("ada@prova.example", f.email)
        assertNull(Forziere(ctx).email)               // il ripiego si svuota a ogni apertura
    }

    @Test
    fun codiceWpESistemiCollegati() {
        val f = Forziere(ctx)
        f.email = "ada@prova.example"
        assertFalse(f.codiceWpDaRinnovare())          // senza token non si rinnova
        f.sowayToken = "s"
        assertFalse(f.autenticato())                  // SoWay vale con token e codice utente
        // With only the SoWay token, that system is listed even though autenticato stays false.
        assertEquals(listOf("SoWay"), f.sistemiCollegati())
        f.wpToken = "t"
        assertTrue(f.codiceWpDaRinnovare())           // c'e' il token, manca il codice
        f.wpCodice = "c"
        val ora = System.currentTimeMillis()
        // A code due in 30 minutes still needs renewing and one due in 2 hours does not, so the
        // margin lies between the two.
        f.wpCodiceScadeA = ora + 30 * 60_000L
        assertTrue(f.codiceWpDaRinnovare())
        f.wpCodiceScadeA = ora + 2 * 60 * 60_000L
        assertFalse(f.codiceWpDaRinnovare())
        f.somnioCookie = "k"
        assertTrue(f.autenticato())
        // The result is compared as a list, so the order of the names counts.
        assertEquals(listOf("Portale Alfa", "SoWay", "Somnio"), f.sistemiCollegati())
    }

    @Test
    fun impostazioniPredefiniteLimitiEAzzera() {
        assertEquals(0.7f, Impostazioni.getVolumeBase(ctx))
        assertEquals(listOf(50, 25, 4_000, 60, 30, 30), listOf(Impostazioni.getCalaControllo(ctx),
            Impostazioni.getVolumeBip(ctx), Impostazioni.getDissolvenzaMs(ctx), Impostazioni.getAttesaRisveglio(ctx),
            Impostazioni.getMinutiTimer(ctx), Impostazioni.getMinutiSmart(ctx)))
        assertEquals("smart", Impostazioni.getModoPredefinito(ctx))
        assertTrue(Impostazioni.getSchermoNero(ctx))
        // Out-of-range values are clamped, not refused: 1.5 reads back as 1, 5 as 10, 1 000 as
        // 480, 1 as 5 and latitude 100 as 90.
        Impostazioni.setVolumeBase(ctx, 1.5f)
        Impostazioni.setCalaControllo(ctx, 5)
        Impostazioni.setMinutiTimer(ctx, 1_000)
        Impostazioni.setMinutiSmart(ctx, 1)
        Impostazioni.setLatitudine(ctx, 100f)
        assertEquals(listOf(1f, 10f, 480f, 5f, 90f), listOf(Impostazioni.getVolumeBase(ctx),
            Impostazioni.getCalaControllo(ctx).toFloat(), Impostazioni.getMinutiTimer(ctx).toFloat(),
            Impostazioni.getMinutiSmart(ctx).toFloat(), Impostazioni.getLatitudine(ctx)))
        Impostazioni.azzera(ctx)
        assertEquals(30, Impostazioni.getMinutiTimer(ctx))

        // With no stored position, the coordinates follow the default time zone, which is
        // JVM-wide, so it is restored in finally for the tests that follow.
        val prima = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals(35f, Impostazioni.getLatitudine(ctx))
            // Longitude is 15 degrees per hour of offset: New York gives −5 × 15 = −75 on any
            // date, so summer time is not counted.
            assertEquals(-75f, Impostazioni.getLongitudine(ctx))
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
            assertEquals(15f, Impostazioni.getLongitudine(ctx))
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))   // +14 ore: lo stesso meridiano di -10
            // 14 × 15 = 210, which folds to 210 − 360 = −150.
            assertEquals(-150f, Impostazioni.getLongitudine(ctx))
        } finally {
            TimeZone.setDefault(prima)
        }
    }

    @Test
    fun soleAlbaTramontoEAltezza() {
        // Noon on the summer solstice in Rome; the pair comes back in minutes after local
        // midnight, and each time must be within 3 minutes of the expected one.
        val roma = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).apply { set(2024, Calendar.JUNE, 21, 12, 0) }
        val (alba, tramonto) = Sole.albaETramonto(41.9028, 12.4964, roma)!!
        assertEquals(5 * 60 + 35.0, alba, 3.0)         // 05:35 e 20:48, ora legale
        assertEquals(20 * 60 + 48.0, tramonto, 3.0)
        // At 78.2° north on the winter solstice the sun never rises, so no pair exists and null is
        // expected.
        val svalbard = Calendar.getInstance(TimeZone.getTimeZone("Arctic/Longyearbyen")).apply { set(2024, Calendar.DECEMBER, 21) }
        assertNull(Sole.albaETramonto(78.2, 15.6, svalbard))

        // altezzaGradi takes only coordinates, so it is compared with the present UTC time; the 10
        // minutes around sunrise and sunset are skipped because the sign of the height is
        // borderline there.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val (a, t) = Sole.albaETramonto(0.0, 0.0, utc)!!
        val adesso = utc.get(Calendar.HOUR_OF_DAY) * 60.0 + utc.get(Calendar.MINUTE)
        val altezza = Sole.altezzaGradi(0.0, 0.0)
        if (adesso > a + 10 && adesso < t - 10) assertTrue("$altezza", altezza > 0)
        if (adesso < a - 10 || adesso > t + 10) assertTrue("$altezza", altezza < 0)
    }

    @Test
    fun codaGiraSpostaETogli() {
        val c = Coda()
        val (a, b, d) = listOf(voce("a"), voce("b"), voce("d"))
        c.imposta(listOf(a, b, d), partiDa = 2)
        assertEquals(a, c.avanti())                   // dall'ultima si torna alla prima
        assertEquals(d, c.indietro())
        c.sposta(2, 0)                                // la posizione segue il brano
        assertEquals(listOf(d, a, b), c.elenco())
        assertEquals(d, c.corrente())
        // A target index of 9 in a list of three must not throw, and d stays current.
        c.sposta(0, 9)
        assertEquals(d, c.corrente())
        c.aggiungi(voce("e"))
        c.vaiA(2)
        c.togli("a")                                  // tolta prima della posizione: arretra
        assertEquals(b, c.corrente())
        // An index past the end gives null and leaves b current.
        assertNull(c.vaiA(7))
        assertEquals(b, c.corrente())
        c.svuota()
        assertTrue(c.vuota)
        assertNull(c.avanti())
        c.imposta(listOf(a))
        assertEquals(a, c.avanti())
        assertTrue(c.inCerchio())
    }

    @Test
    fun codaCasualeParteDallaSceltaEPassaPerTutte() {
        val voci = (1..8).map { voce("v$it") }
        val c = Coda().apply { casuale = true }
        c.imposta(voci, partiDa = 5)
        assertEquals(voci[5], c.corrente())
        // Eight steps over eight entries must yield all eight, so each entry plays once, the
        // starting one included, before any repeats.
        assertEquals(voci.toSet(), (1..8).map { c.avanti() }.toSet())
        repeat(8) {
            val ora = c.avanti()
            c.casuale = !c.casuale                    // cambiare modo non cambia il brano
            assertEquals(ora, c.corrente())
        }
        val ora = c.corrente()                        // aggiungere, spostare, togliere: resta sul brano
        c.aggiungi(voce("v9")); assertEquals(ora, c.corrente())
        c.sposta(0, 7); assertEquals(ora, c.corrente())
        c.togli(voci.first { it != ora }.id); assertEquals(ora, c.corrente())
    }

    @Test
    fun libreriaLinkNomiEVoci() {
        // All four URL forms must give the same id; each link serves as the failure message.
        for (link in listOf("https://youtu.be/dQw4w9WgXcQ", "https://www.youtube.com/watch?feature=x&v=dQw4w9WgXcQ",
            "https://youtube.com/shorts/dQw4w9WgXcQ?si=1", "https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ"))
            assertEquals(link, "dQw4w9WgXcQ", Libreria.idYoutube(link))
        assertNull(Libreria.idYoutube("https://youtu.be/abc"))
        assertFalse(Libreria.eYoutube("  "))
        // The owner has capitals here and is lower case further down, where the index folder is
        // also derived from the lower-case address, so Libreria must treat the two alike.
        val l = Libreria(ctx, "Ada@Prova.example")
        val v = l.aggiungiYoutube("https://youtu.be/dQw4w9WgXcQ", " ")!!
        assertEquals("Video dQw4w9WgXcQ", v.nome)
        // Another URL of the same video returns the existing entry rather than a new one.
        assertEquals(v, l.aggiungiYoutube("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        assertTrue(v.embed().startsWith("https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ?enablejsapi=1"))
        l.rinomina(v.id, "  Pioggia  ")
        // A blank rename is ignored, and a fresh Libreria reads the trimmed name, so renames are
        // saved.
        l.rinomina(v.id, " ")
        assertEquals("Pioggia", Libreria(ctx, "ada@prova.example").voce(v.id)!!.nome)
        assertNull(l.voce("nessuna"))
        // The folder is "lib_" plus the hex of the address's hashCode read as unsigned.
        val indice = File(ctx.filesDir, "lib_" + "ada@prova.example".hashCode().toUInt().toString(16)).resolve("indice.json")
        val rotto = indice.readText().dropLast(1)     // un indice che non si legge non si riscrive
        indice.writeText(rotto)
        l.aggiungiYoutube("https://youtu.be/abcdefghijk")
        // The whole text is compared, so even a partial rewrite would fail.
        assertEquals(rotto, indice.readText())
    }

    /**
     * Keeps every volume and countdown value in call order, plus whether sound, the beep and the
     * end are on.
     */
    private class Registro : SessioneSonno.Uscita, SessioneSonno.Ascoltatore {
        val volumi = mutableListOf<Float>()
        var bip = false
        var suona = false
        var finita = false
        var conti = mutableListOf<Int>()
        override fun volume(v: Float) { volumi.add(v) }
        override fun ferma() { suona = false }
        override fun bip(acceso: Boolean) { bip = acceso }
        override fun riprendi() { suona = true }
        override fun conteggio(secondi: Int) { conti.add(secondi) }
        override fun finita() { finita = true }
    }

    @Test
    fun sessioneSmartCalaSuonaEAttendeLaRisposta() {
        val r = Registro()
        val s = SessioneSonno(r).apply { ascoltatore = r }
        // The expectations fit the arguments: the check opens about 1 s in, the ramp ends at 0.8 ×
        // (1 − 50 %) = 0.4 after 1 000 ms, and with no answer the session stops about 2 s into the
        // check.
        s.avvia(SessioneSonno.Modo.SMART, 1, 2, 0.8f, 50, 1_000)
        assertTrue(r.suona)
        Banco.aspettaDavvero(1_100)
        assertEquals(SessioneSonno.Stato.CONTROLLO, s.stato)
        assertTrue(r.bip)
        Banco.passa(1_000)                             // la rampa: 10 passi da 0.8 a 0.4
        // There are eleven values in all for ten steps; they never rise, and the last is within
        // 0.001 of 0.4.
        assertEquals(11, r.volumi.size)
        assertEquals(r.volumi.sortedDescending(), r.volumi)
        assertEquals(0.4f, r.volumi.last(), 0.001f)
        s.sonoSveglio()                                // sveglio: volume pieno, tempo pieno
        assertEquals(0.8f, r.volumi.last())
        assertFalse(r.bip)
        assertEquals(SessioneSonno.Stato.ASCOLTO, s.stato)
        assertEquals(1, r.conti.last())
        Banco.aspettaDavvero(1_100)
        assertEquals(SessioneSonno.Stato.CONTROLLO, s.stato)
        Banco.aspettaDavvero(2_100)                    // nessuna risposta: si spegne
        assertEquals(SessioneSonno.Stato.FERMA, s.stato)
        assertTrue(r.finita && !r.suona && !r.bip)
    }

    @Test
    fun sessioneATempoEDiscesaImmediata() {
        val r = Registro()
        val s = SessioneSonno(r).apply { ascoltatore = r }
        // TEMPO simply ends: 1.1 s later the session is FERMA with the beep off.
        s.avvia(SessioneSonno.Modo.TEMPO, 1, 2, 0.8f, 50, 0)
        Banco.aspettaDavvero(1_100)
        assertEquals(SessioneSonno.Stato.FERMA, s.stato)
        assertTrue(r.finita && !r.bip)
        s.avvia(SessioneSonno.Modo.SMART, 5, 2, 0.6f, 100, 0)
        // A drop of 100 with no fade gives 0.6 × (1 − 100 %) = 0 at once.
        s.apriControllo(2)
        assertEquals(0f, r.volumi.last())              // senza dissolvenza cala subito
        // The base volume of 0.6 and the full countdown of 5 return.
        s.ricomincia()
        assertEquals(0.6f, r.volumi.last())
        assertEquals(SessioneSonno.Stato.ASCOLTO, s.stato)
        assertEquals(5, r.conti.last())
    }
}
