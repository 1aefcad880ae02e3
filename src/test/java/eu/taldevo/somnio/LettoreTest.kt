/*
 * Exercises the player reached by Banco.avviaDentro: queue navigation, timer and smart modes,
 * gestures on the black veil, the library with files and YouTube links, options, the header and
 * the guide. Views are found through Banco's depth-first list of visible views, and settings are
 * checked through Impostazioni and Libreria right after each tap. Where the session reads
 * System.currentTimeMillis, the tests wait with Banco.aspettaDavvero, which moves the real clock
 * and Robolectric's together; Banco.passa moves only Robolectric's. Track length comes from
 * ShadowMediaPlayer, which Banco.avvia sets to 600,000 ms unless a test overrides it.
 */
package eu.taldevo.somnio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.Switch
import eu.taldevo.accesso.Forziere
import eu.taldevo.somnio.Banco.mostra
import eu.taldevo.somnio.Banco.scegliFile
import eu.taldevo.somnio.Banco.scrivi
import eu.taldevo.somnio.Banco.testi
import eu.taldevo.somnio.Banco.tocca
import eu.taldevo.somnio.Banco.velo
import eu.taldevo.somnio.Banco.viste
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LettoreTest {

    /**
     * Finds the label's position among the visible views, then the first SeekBar after it, which
     * matches Stile.cursore putting the label row before its bar. A missing label gives -1, and
     * drop then throws.
     */
    private fun LettoreActivity.cursore(etichetta: String): SeekBar {
        val i = viste().indexOfFirst { it is android.widget.TextView && it.text.toString() == etichetta }
        return viste().drop(i).filterIsInstance<SeekBar>().first()
    }

    /**
     * Opens the library of the logged-in email; it fails if Forziere holds none.
     */
    private fun libreria(l: LettoreActivity) = Libreria(l, Forziere(l).email!!)

    @Test
    fun schedaLettore() {
        val l = Banco.avviaDentro()
        assertTrue(l.mostra("Niente in coda."))
        l.scegliFile("uno.mp3")
        Banco.passa(5)
        // The later pick is expected as track 1 and uno.mp3 as track 2. Successiva and Precedente
        // wrap around: from 2 of 2, next gives 1 of 2, and previous gives 2 of 2 again.
        l.scegliFile("due.mp3")
        l.tocca("Lettore")
        assertTrue(l.testi().toString(), l.mostra("due.mp3"))
        l.tocca("Successiva")
        assertTrue(l.mostra("uno.mp3") && l.mostra("Traccia 2 di 2"))
        l.tocca("Successiva")
        assertTrue(l.mostra("Traccia 1 di 2"))
        l.tocca("Precedente")
        assertTrue(l.mostra("Traccia 2 di 2"))

        l.tocca("A tempo")
        assertEquals("tempo", Impostazioni.getModoPredefinito(l))
        // Each mode button and minute pill writes Impostazioni at once, before any session starts.
        l.tocca("45")
        assertEquals(45, Impostazioni.getMinutiTimer(l))
        assertTrue(l.mostra("Dopo 45 minuti si spegne"))
        l.tocca("Smart")
        // Progress set from code still reaches the listener, because Stile.cursore ignores
        // dallUtente; step 3 is expected to mean 20 minutes.
        l.cursore("Minuti prima del controllo").progress = 3
        assertEquals(20, Impostazioni.getMinutiSmart(l))
        assertTrue(l.mostra("20 min"))

        l.tocca("Opzioni")
        // performClick toggles the Switch and fires its listener, which turns the black screen on.
        l.viste().filterIsInstance<Switch>().first { it.text == "Schermo nero mentre suona" }.performClick()
        l.tocca("Lettore")
        l.tocca("Avvia")
        assertEquals(View.VISIBLE, l.velo().visibility)
        // Smart mode was chosen last, so the veil starts from the 20 smart minutes, written as
        // mm:ss.
        assertEquals("20:00", l.velo().text.toString())
    }

    @Test
    fun provaRapidaSmartUnToccoESvegliSenzaSpegne() {
        val l = Banco.avviaDentro()
        l.scegliFile("onde.mp3")
        l.tocca("Opzioni")
        l.tocca("Prova la modalita' Smart")
        val velo = l.velo()
        assertEquals(View.VISIBLE, velo.visibility)
        // After 10.5 s of real time with no touch, the veil must show the prompt to answer.
        Banco.aspettaDavvero(10_500)
        assertTrue(velo.text.toString(), velo.text.endsWith("Tocca lo schermo"))
        Banco.tocchi(velo, 1)                     // sveglio: si riparte coi dieci secondi pieni
        assertEquals("", velo.text.toString())
        // A touch while the veil is dark shows the time left, here under a minute.
        Banco.tocchi(velo, 1)                     // un tocco a schermo nero: si vede quanto manca
        assertTrue(velo.text.toString(), velo.text.startsWith("0:"))
        Banco.aspettaDavvero(9_400)
        assertTrue(velo.text.toString(), velo.text.endsWith("Tocca lo schermo"))
        // After the second prompt, 4 s with no touch end the session: the veil goes and Avvia is
        // back.
        Banco.aspettaDavvero(4_000)
        assertEquals(View.GONE, velo.visibility)
        assertTrue(l.mostra("Avvia"))
    }

    @Test
    fun gestiSulVelo() {
        val l = Banco.avviaDentro()
        l.scegliFile("vento.mp3")
        Impostazioni.setSchermoNero(l, false)
        l.tocca("Lettore")
        l.tocca("Avvia")
        val velo = l.velo()
        Banco.aspettaDavvero(2_100)
        // The default session is 30:00, as the two-tap reset below shows; after 2.1 s it must read
        // 29:5x.
        assertTrue(velo.text.toString(), velo.text.startsWith("29:5"))

        // A 700 ms press counts as held and changes nothing.
        Banco.tocco(velo, durata = 700)          // tenuto premuto: niente
        Banco.aspettaDavvero(600)
        assertTrue(velo.text.toString(), velo.text.startsWith("29:5"))
        // Back does not close the activity while the veil is up.
        l.onBackPressed()
        assertFalse(l.isFinishing)

        Banco.tocchi(velo, 2)                     // due tocchi: il conto riparte
        assertEquals("30:00", velo.text.toString())

        Banco.tocco(velo)                         // un tocco: il velo si schiarisce per 5 s
        Banco.aspettaDavvero(600)
        // One tap switches to the light veil; moving only the Robolectric clock by 5,000 ms is
        // enough to bring back the medium colour.
        assertEquals(l.getColor(R.color.somnio_velo_leggero), (velo.background as android.graphics.drawable.ColorDrawable).color)
        Banco.passa(5_000)
        assertEquals(l.getColor(R.color.somnio_velo_medio), (velo.background as android.graphics.drawable.ColorDrawable).color)

        // Swipes of +300, +300 and -300 px give a net +30 s on the current track.
        for (dx in listOf(300f, 300f, -300f)) {   // a destra +30 s, a sinistra -30 s
            Banco.tocco(velo, dx = dx)
            Banco.passa(100)
        }
        Banco.tocchi(velo, 3)                     // tre tocchi: fine
        assertEquals(View.GONE, velo.visibility)
        // The bookmark, in seconds, must land between 30 and 59: the net +30 s plus the few
        // seconds played.
        val segno = libreria(l).tutte().single().posizione
        assertTrue("$segno", segno in 30..59)
        l.tocca("Avvia")                          // la volta dopo riprende dal segnalibro
        // Ending again must leave the bookmark no earlier than where the first run left it.
        Banco.tocchi(l.velo(), 3)
        assertTrue(libreria(l).tutte().single().posizione >= segno)
    }

    @Test
    fun libreriaFileLinkSegnalibro() {
        val l = Banco.avviaDentro()
        l.scegliFile("pioggia.mp3", 3072)
        // 3,072 bytes show as 3 KB, that is, the byte count divided by 1,024.
        assertTrue(l.mostra("pioggia.mp3") && l.mostra("Occupano 3 KB su questo dispositivo."))
        l.scrivi("Incolla un link YouTube", "https://tiktok.example/v/1")
        l.tocca("Aggiungi il video")
        // A link that isn't YouTube is refused with a toast, and nothing is added.
        assertEquals("Non e' un link YouTube. TikTok non e' ancora supportato.", ShadowToast.getTextOfLatestToast())
        // Extra query parameters after the video id are expected to be ignored.
        l.scrivi("Incolla un link YouTube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3")
        l.tocca("Aggiungi il video")
        assertTrue(l.mostra("Video dQw4w9WgXcQ"))

        val pioggia = libreria(l).tutte().first { it.nome == "pioggia.mp3" }
        // Writes the bookmark straight into Libreria; tapping the item then plays it from there.
        libreria(l).segnaPosizione(pioggia.id, 42)
        l.tocca("pioggia.mp3")
        assertTrue(l.mostra("In riproduzione") && l.mostra("pioggia.mp3"))
        Banco.fermo()
        l.tocca("Successiva")                     // lasciandola, il segnalibro resta dove suonava
        assertEquals(42, libreria(l).voce(pioggia.id)!!.posizione)
        val web = l.viste().filterIsInstance<WebView>().single()
        // Leaving a video first asks the page for its position. The WebView is destroyed only
        // after the JavaScript callback answers, and that answer, 73, becomes the video's
        // bookmark.
        l.tocca("Successiva")                     // dal video al file: la pagina si spegne dopo aver dato il segno
        assertFalse(shadowOf(web).wasDestroyCalled())
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("73")
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(73, libreria(l).tutte().first { it.tipo == Libreria.Voce.Tipo.YOUTUBE }.posizione)

        l.tocca("Libreria")
        // The first Elimina in view order belongs to the video, so only the file is left.
        l.tocca("Elimina")
        assertFalse(l.mostra("Video dQw4w9WgXcQ"))
        assertEquals(1, libreria(l).tutte().size)
    }

    /** La pagina del video chiama Somnio.[metodo](), come fa il suo script. */
    private fun WebView.chiama(metodo: String) = shadowOf(this).getJavascriptInterface("Somnio").let { ponte ->
        ponte.javaClass.getMethod(metodo).apply { isAccessible = true }.invoke(ponte)
    }

    @Test
    fun codaCasualeEAvanzamentoAllaFine() {
        val l = Banco.avviaDentro()
        // Tracks last 2,000 ms, so the 2,500 ms passed below reach the end of the file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        l.scegliFile("uno.mp3")
        l.scrivi("Incolla un link YouTube", "https://youtu.be/dQw4w9WgXcQ")
        l.tocca("Aggiungi il video")
        l.viste().filterIsInstance<Switch>().first { it.text == "Ordine casuale" }.performClick()
        assertTrue(Impostazioni.getCodaCasuale(l))
        l.tocca("uno.mp3")                        // anche in ordine casuale parte la voce toccata
        assertTrue(l.mostra("uno.mp3") && l.mostra("casuale"))
        l.tocca("Avvia")
        Banco.passa(2_500)                        // il brano finisce: si passa al video, sotto il velo
        val web = l.viste().filterIsInstance<WebView>().single()
        assertTrue(web.isAttachedToWindow && l.mostra("Video dQw4w9WgXcQ"))
        // The video takes over under the veil, which stays visible across the change of track.
        assertEquals(View.VISIBLE, l.velo().visibility)
        // chiama gets the object the page registered as Somnio and invokes pronto by reflection,
        // as the page script would.
        web.chiama("pronto")
        Banco.passa(50)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("p.playVideo()"))
        Banco.tocchi(l.velo(), 3)                 // finita la sessione, il video non riparte
        // Once three taps end the session, the last command sent to the page pauses the video.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("p.pauseVideo()"))
    }

    @Test
    fun youtubeNellaPaginaConComandiInAttesa() {
        val l = Banco.avviaDentro()
        l.tocca("Libreria")
        l.scrivi("Incolla un link YouTube", "https://youtu.be/dQw4w9WgXcQ")
        l.tocca("Aggiungi il video")
        l.tocca("Video dQw4w9WgXcQ")
        val web = l.viste().filterIsInstance<WebView>().single()
        // The page HTML carries the video id in its player setup.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("videoId: 'dQw4w9WgXcQ'"))
        l.tocca("Avvia")
        // Before the page calls pronto, Avvia neither shows the veil nor sends any JavaScript; the
        // play command waits and goes out after pronto.
        assertEquals(View.GONE, l.velo().visibility)   // la pagina non e' ancora pronta
        assertEquals(null, shadowOf(web).lastEvaluatedJavascript)
        web.chiama("pronto")
        Banco.passa(50)
        assertEquals(View.VISIBLE, l.velo().visibility)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("p.playVideo()"))
        // With a single item in the queue, finito seeks back to 0 and plays again.
        web.chiama("finito")                           // una voce sola: ricomincia
        Banco.passa(50)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("p.seekTo(0, true); p.playVideo()"))
    }

    @Test
    fun opzioni() {
        val l = Banco.avviaDentro()
        val am = l.getSystemService(AudioManager::class.java)
        // Registers a Bluetooth A2DP output; the options are then expected to offer the phone's
        // own output.
        shadowOf(am).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()))
        l.tocca("Opzioni")
        // Progress 35 is expected to mean volume 0.35. Below, 79 on the chime bar means 80, 0 on
        // the fade bar means immediate at 0 ms, and 2 on the answer time means 20.
        l.cursore("Volume").progress = 35
        assertEquals(0.35f, Impostazioni.getVolumeBase(l), 0.001f)
        l.cursore("Volume della campanellina").progress = 79
        assertEquals(80, Impostazioni.getVolumeBip(l))
        l.cursore("Discesa del volume").progress = 0
        assertTrue(l.mostra("immediata"))
        assertEquals(0, Impostazioni.getDissolvenzaMs(l))
        l.cursore("Tempo per rispondere").progress = 2
        assertEquals(20, Impostazioni.getAttesaRisveglio(l))
        assertTrue(l.mostra("Uscita del telefono"))

        val prima = l.testi().first { it.startsWith("Oggi: alba") }
        // Progress is written as 60 + 41 and 180 + 12, which the bars are expected to read as
        // latitude 41 and longitude 12.
        l.cursore("Latitudine").progress = 60 + 41
        l.cursore("Longitudine").progress = 180 + 12
        // Tapping Opzioni again rebuilds the tab, so the sunrise line reflects the new place.
        l.tocca("Opzioni")
        assertEquals(41f, Impostazioni.getLatitudine(l))
        val sole = Sole.albaETramonto(41.0, 12.0)!!
        // Sunrise minutes become HH:MM: 390.5 gives 06:30.
        val atteso = "Oggi: alba %02d:%02d".format((sole.first / 60).toInt(), (sole.first % 60).toInt())
        assertTrue(l.testi().toString(), l.mostra(atteso))
        assertNotEquals(prima, l.testi().first { it.startsWith("Oggi: alba") })

        assertTrue(l.mostra(Forziere(l).email!!) && l.mostra("Collegato a: Portale Alfa"))
        l.tocca("Esci dall'account")
        assertFalse(Forziere(l).autenticato())
        // Logging out clears Forziere and opens the login screen.
        assertTrue(Banco.segui(l) is AccessoActivity)
    }

    /**
     * Runs with native graphics, so draw fills the bitmap with real pixels that the test can
     * compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun testataConCieloOraEPromemoria() {
        val l = Banco.avviaDentro()
        assertTrue(l.mostra(SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date())))
        val cielo = l.viste().filterIsInstance<Cielo>().single()
        val foto = Bitmap.createBitmap(cielo.width, cielo.height, Bitmap.Config.ARGB_8888)
        cielo.draw(Canvas(foto))
        val alto = foto.getPixel(2, 2)
        assertNotEquals(l.getColor(R.color.somnio_sfondo), alto)
        // The top pixel must not be the plain background, and it must differ from the bottom one.
        assertNotEquals(alto, foto.getPixel(2, cielo.height - 2))   // cielo sopra, collina sotto
        l.tocca("Aggiungi un brano alla playlist")
        assertTrue(l.mostra("La tua libreria"))
        l.scrivi("Incolla un link YouTube", "https://youtu.be/abcdefghijk")
        l.tocca("Aggiungi il video")
        // The header shortcut opens the library, and a newly added video is reported as queued
        // last.
        assertTrue(l.mostra("In coda per ultimo: Video abcdefghijk"))
    }

    @Test
    fun guida() {
        val l = Banco.avviaDentro()
        l.tocca("Guida")
        for (t in listOf("Working With Web", "workingwithweb.example", "Creator", "scarica l'APK", "Store",
            "non ancora pubblicata", "SoWay", "I gesti, al buio")) assertTrue(t, l.mostra(t))
        // Somnio appears once: it is listed among the services, but sorelleDi drops the app's own
        // package from the sibling apps.
        assertEquals(1, l.testi().count { it == "Somnio" })   // tra i servizi, non tra le sorelle
        l.tocca("Working With Web")
        val apri = shadowOf(l).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apri.action)
        assertEquals("https://workingwithweb.example", apri.dataString)
    }
}
