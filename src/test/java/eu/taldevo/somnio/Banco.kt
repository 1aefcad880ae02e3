package eu.taldevo.somnio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Config
import eu.taldevo.accesso.Forziere
import eu.taldevo.portale.Portale
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

/** Il banco di prova: il portale (stand-in) acceso, l'avvio dall'icona e le mani dell'utente. */
object Banco {
    /**
     * Lazy: one portal per JVM, started on first use and shared by every test. Accounts persist
     * between tests, hence nuovaEmail.
     */
    val portale: Portale by lazy { Portale(Config.googleClientId).avvia() }

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Eight characters of a random UUID keep each test's account unique.
     */
    fun nuovaEmail() = "u${UUID.randomUUID().toString().take(8)}@prova.example"

    /** L'app come la apre chi tocca l'icona: l'attivita' di lancio del manifest. */
    fun avvia(): Activity {
        Config.portale = portale.indirizzo
        // Il cielo anima senza fine: i fotogrammi vengono solo quando l'orologio avanza.
        ShadowChoreographer.setPaused(true)
        // Every media file reports 600000 ms. Tests that need a track to end set their own
        // provider after this.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        return apri(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** L'attivita' che [i] nomina, creata e mostrata. */
    private fun apri(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    /** Entra con un account nuovo del portale, poi avvia: si arriva al lettore. */
    fun avviaDentro(): LettoreActivity {
        Config.portale = portale.indirizzo
        // The result is not checked. If registration fails, segui below throws.
        Accesso(Forziere(app)).registra(nuovaEmail(), "Ada", "password1", "+393331234567")
        return segui(avvia()) as LettoreActivity
    }

    /** L'attivita' che [da] ha aperto, creata e mostrata. */
    fun segui(da: Activity): Activity {
        // nextStartedActivity consumes the intent, so a second call sees the one after it.
        val i = shadowOf(da).nextStartedActivity ?: throw AssertionError("nessuna attivita' aperta")
        return apri(i).also { passa(50) }
    }

    /**
     * Runs what is due now without moving the clock.
     */
    fun fermo() = shadowOf(Looper.getMainLooper()).idle()

    /** Lascia passare [ms] millisecondi dell'orologio del sistema. */
    fun passa(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Aspetta il lavoro che va su Dispatchers.IO. */
    fun aspetta(cosa: String, condizione: () -> Boolean) {
        // Up to 1000 rounds of 10 ms, about 10 s of real time. The main looper is drained each
        // round because results from IO are posted back to it.
        repeat(1000) { fermo(); if (condizione()) return; Thread.sleep(10) }
        fail("Non e' successo: $cosa")
    }

    /**
     * Lascia passare [ms] millisecondi sull'orologio di Robolectric e, insieme, su quello vero, che
     * la sessione e i gesti leggono con System.currentTimeMillis().
     */
    fun aspettaDavvero(ms: Long) {
        // Real time and the Robolectric clock advance together in small steps and never exceed ms
        // in total. For 200 ms that is about ten steps of 20.
        val inizio = System.currentTimeMillis()
        var fatto = 0L
        while (fatto < ms) {
            Thread.sleep(20)
            val ora = minOf(System.currentTimeMillis() - inizio, ms)
            passa(ora - fatto)
            fatto = ora
        }
    }

    /** Il velo nero del lettore, sopra le schede. */
    fun LettoreActivity.velo(): TextView {
        // The first child of the content root is a stack. The veil must be its only direct
        // TextView child, or single throws.
        val pila = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until pila.childCount).map(pila::getChildAt).filterIsInstance<TextView>().single()
    }

    /** Un dito sul velo: giu', [durata] ms, su spostato di [dx]. */
    fun tocco(v: View, dx: Float = 0f, durata: Long = 30) {
        val t = SystemClock.uptimeMillis()
        // Both events are at (100, 100) before dx. Their gap of durata is both in event time and
        // in a real sleep.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        Thread.sleep(durata)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + durata, MotionEvent.ACTION_UP, 100f + dx, 100f, 0))
    }

    /** [n] tocchi di fila sul velo, a 200 ms l'uno dall'altro, e il tempo perche' contino. */
    fun tocchi(v: View, n: Int) {
        // 200 ms of real time after each tap, then 400 more so the series counts as finished.
        repeat(n) { tocco(v); aspettaDavvero(200) }
        aspettaDavvero(400)
    }

    /** Sceglie un file dal telefono, come risponde il selettore di documenti. */
    fun LettoreActivity.scegliFile(nome: String, byte: Int = 10) {
        tocca("Libreria")
        tocca("File audio dal telefono")
        val richiesta = shadowOf(this).nextStartedActivityForResult
        val f = File(cacheDir, nome).apply { writeBytes(ByteArray(byte)) }
        // Answers the picker's request as if the user had chosen this file.
        shadowOf(this).callOnActivityResult(richiesta.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        fermo()
    }

    fun Activity.viste(): List<View> = buildList {
        // A view that is not VISIBLE is skipped together with all its children.
        fun giro(v: View) { if (v.visibility == View.VISIBLE) { add(v); if (v is ViewGroup) for (i in 0 until v.childCount) giro(v.getChildAt(i)) } }
        giro(window.decorView)
    }

    fun Activity.testi(): List<String> = viste().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Substring match: mostra("Traccia 2") also finds "Traccia 2 di 2".
     */
    fun Activity.mostra(t: String) = testi().any { t in it }

    /** Tocca il testo [t], o chi lo contiene e ascolta i tocchi. */
    fun Activity.tocca(t: String) {
        // Here the match is exact, and the first visible one in tree order wins.
        var v: View = viste().filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }
            ?: throw AssertionError("'$t' non c'e': ${testi()}")
        // Climbs to the nearest ancestor with a click listener. With none up to the window, the
        // cast of the root's parent fails.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        passa(50)
    }

    /**
     * Exact hint match. With no such field, first throws NoSuchElementException.
     */
    fun Activity.scrivi(suggerimento: String, t: String) =
        viste().filterIsInstance<EditText>().first { it.hint == suggerimento }.setText(t)
}
