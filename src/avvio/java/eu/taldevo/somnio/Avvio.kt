package eu.taldevo.somnio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.taldevo.accesso.Config
import eu.taldevo.portale.Portale
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as ConfigRobolectric
import org.robolectric.annotation.GraphicsMode

/**
 * L'avvio di Somnio nel suo ospite, Robolectric, come lo apre chi tocca l'icona: l'attivita' che il
 * manifest dichiara di lancio, col portale (lo stand-in) acceso su questa macchina. Stampa i testi
 * dello schermo e ne salva una foto in target/avvio.png. Non e' un test: non controlla niente.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConfigRobolectric(qualifiers = "w390dp-h844dp-xxhdpi")
class Avvio {

    @Test
    fun avvia() {
        // The portal runs on this machine for the length of the run. Its address must be in Config
        // before the activity starts, because Accesso reads Config.portale on every call.
        val portale = Portale(Config.googleClientId).avvia()
        Config.portale = portale.indirizzo
        val app = RuntimeEnvironment.getApplication()
        val lancio = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(lancio.component!!.className) as Class<Activity>
        val attivita = Robolectric.buildActivity(classe, lancio).setup().get()
        // Drains the main looper so that work posted during setup has run before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        println("Somnio: ${attivita.javaClass.simpleName}")
        fun testi(v: View) {
            if (v.visibility != View.VISIBLE) return
            // Empty fields print their hint in brackets, so blank inputs still appear.
            if (v is TextView && (v.text.isNotEmpty() || v.hint != null)) println("  " + (v.text.ifEmpty { "[${v.hint}]" }))
            if (v is ViewGroup) for (i in 0 until v.childCount) testi(v.getChildAt(i))
        }
        val radice = attivita.window.decorView
        testi(radice)

        // Width and height come from the laid-out window after setup(). A zero size would make
        // createBitmap throw.
        val foto = Bitmap.createBitmap(radice.width, radice.height, Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(foto))
        File("target/avvio.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Schermo salvato in target/avvio.png")
        portale.ferma()
    }
}
