package eu.taldevo.somnio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.taldevo.somnio.Banco.mostra
import eu.taldevo.somnio.Banco.testi
import eu.taldevo.somnio.Banco.scrivi
import eu.taldevo.somnio.Banco.tocca
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LettoreTest {

    private fun velo(l: Activity): TextView {
        val pila = l.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until pila.childCount).map(pila::getChildAt).filterIsInstance<TextView>().single()
    }

    /** Sceglie un file dal telefono, come risponde il selettore di documenti. */
    private fun scegliFile(l: Activity, nome: String, byte: Int) {
        l.tocca("Libreria")
        l.tocca("File audio dal telefono")
        val richiesta = shadowOf(l).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, richiesta.intent.action)
        val f = File(l.cacheDir, nome).apply { writeBytes(ByteArray(byte)) }
        shadowOf(l).callOnActivityResult(richiesta.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Banco.fermo()
    }

    private fun tocco(v: View, dx: Float = 0f, durata: Long = 50) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        Banco.passa(durata)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + durata, MotionEvent.ACTION_UP, 100f + dx, 100f, 0))
    }

    @Test
    fun libreriaAggiungeSuonaEdElimina() {
        val l = Banco.avviaDentro()
        scegliFile(l, "pioggia.mp3", 3072)
        println("TESTI " + l.testi())
        assertTrue(l.mostra("pioggia.mp3"))
        println(l.testi())
        assertTrue(l.mostra("Occupano 3 KB"))
        l.scrivi("Incolla un link YouTube", "https://tiktok.example/v/1")
        l.tocca("Aggiungi il video")
        assertEquals("Non e' un link YouTube. TikTok non e' ancora supportato.", ShadowToast.getTextOfLatestToast())
        l.scrivi("Incolla un link YouTube", "https://youtu.be/dQw4w9WgXcQ")
        l.tocca("Aggiungi il video")
        assertTrue(l.mostra("Video dQw4w9WgXcQ"))
        l.tocca("pioggia.mp3")
        assertTrue(l.mostra("In riproduzione"))
        assertTrue(l.mostra("pioggia.mp3"))
    }

    @Test
    fun provaRapidaSmartEGesti() {
        val l = Banco.avviaDentro()
        scegliFile(l, "onde.mp3", 10)
        l.tocca("Opzioni")
        l.tocca("Prova la modalita' Smart")
        Banco.passa(100)
        val velo = velo(l)
        println(l.testi()); println(ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, velo.visibility)
        Banco.passa(10_500)
        assertTrue(velo.text.toString(), velo.text.contains("Tocca lo schermo"))
        tocco(velo)
        Banco.passa(600)
        assertFalse(velo.text.toString(), velo.text.contains("Tocca lo schermo"))
        Banco.passa(16_000); println("T ${velo.visibility} ${velo.text} ${SystemClock.uptimeMillis()} ${System.currentTimeMillis()}".replace("\n"," "))
        Banco.passa(1_000); println("T ${velo.visibility} ${velo.text} ${SystemClock.uptimeMillis()} ${System.currentTimeMillis()}".replace("\n"," "))
        assertEquals(View.GONE, velo.visibility)
    }
}
