package eu.taldevo.somnio

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import java.util.Calendar
import java.util.Random
import kotlin.math.sin

/**
 * Cielo astronomico: sole o luna calcolati, stelle di notte, nuvole e colline.
 *
 * [sospendi] ferma le animazioni, [riprendi] le riavvia.
 */
class Cielo(
    contesto: Context,
    private val latitudine: Double,
    private val longitudine: Double,
) : View(contesto) {

    private data class Nuvola(
        val y: Float,
        val scala: Float,
        val velocita: Float,
        val opacita: Int,
        var x: Float,
    )

    private val pennello = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stelle = ArrayList<Triple<Float, Float, Float>>()
    private val nuvole = ArrayList<Nuvola>()
    private val collina = Path()

    /** Quanto l'astro è salito nel cielo, 0..1 (0 appena sorto, 1 al tramonto). */
    private var quotaDisegnata = 0.0

    private var oraDelGiorno = 0.0   // 0..1 dentro la giornata

    /** Animazioni in corso: [sospendi] le ferma, [riprendi] le riavvia. */
    private var salita: ValueAnimator? = null
    private var scorrimento: ValueAnimator? = null

    /** Vero dopo [sospendi]: niente movimenti. */
    private var sospeso = false
    // Orari in minuti di giornata: alba e tramonto veri per la posizione.
    private var minutiOra = 0.0
    private var alba = 360.0
    private var tramonto = 1080.0

    init {
        // A fixed seed puts the stars and clouds in the same places on every instance and every
        // launch.
        val seme = Random(7L)
        repeat(30) {
            // Each star holds x in 0..1 of the width, y in 0..0.62 of the height (upper sky only)
            // and a radius of 0.6..2.1 px.
            stelle.add(Triple(seme.nextFloat(), seme.nextFloat() * 0.62f, 0.6f + seme.nextFloat() * 1.5f))
        }
        repeat(4) {
            nuvole.add(
                Nuvola(
                    y = 0.22f + seme.nextFloat() * 0.26f,
                    scala = 0.7f + seme.nextFloat() * 0.8f,
                    velocita = 0.004f + seme.nextFloat() * 0.008f,
                    opacita = 26 + seme.nextInt(30),
                    x = seme.nextFloat(),
                )
            )
        }
        leggiOra()
        // Puts the sun or moon at its true position before any animation, so a frame drawn before
        // riprendi is already placed.
        quotaDisegnata = quotaVera()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        riprendi()
    }

    override fun onDetachedFromWindow() {
        // Cancels the animators first, so their listeners stop invalidating a view that is no
        // longer in a window.
        fermaTutto()
        super.onDetachedFromWindow()
    }

    /** Spegne il disegno animato. */
    fun sospendi() {
        sospeso = true
        fermaTutto()
    }

    /** Riaccende l'animazione dopo [sospendi]. */
    fun riprendi() {
        sospeso = false
        leggiOra()
        avviaSalita()
        avviaScorrimento()
    }

    private fun fermaTutto() {
        salita?.cancel()
        salita = null
        scorrimento?.cancel()
        scorrimento = null
    }

    private fun avviaSalita() {
        salita?.cancel()
        val traguardo = quotaVera().toFloat()
        // Starts again from 0 each time, so the sun or moon rises from the left end of its arc and
        // then settles on its real position.
        quotaDisegnata = 0.0
        salita = ValueAnimator.ofFloat(0f, traguardo).apply {
            duration = 1_600L
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener {
                quotaDisegnata = (it.animatedValue as Float).toDouble()
            }
            start()
        }
    }

    private fun avviaScorrimento() {
        scorrimento?.cancel()
        scorrimento = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 16_000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                if (sospeso) return@addUpdateListener  // sospeso: niente movimenti
                for (nuvola in nuvole) {
                    // The step is fixed per update and not scaled by elapsed time, so the drift
                    // follows the frame rate. At velocita 0.008 a cloud moves 0.000128 of the
                    // width per update.
                    nuvola.x += nuvola.velocita * 0.016f
                    // Beyond 1.35 of the width the cloud is off the right edge. It restarts at
                    // 0.3, left of the 0.46 clip, so it slides in from behind the clip instead of
                    // appearing suddenly.
                    if (nuvola.x > 1.35f) nuvola.x = 0.3f
                }
                invalidate()
            }
            start()
        }
    }

    private fun leggiOra() {
        val ora = Calendar.getInstance()
        minutiOra = ora.get(Calendar.HOUR_OF_DAY) * 60.0 + ora.get(Calendar.MINUTE)
        oraDelGiorno = minutiOra / 1440.0
        Sole.albaETramonto(latitudine, longitudine, ora)?.let { (a, t) ->
            alba = a
            tramonto = t
        }
        // senza alba e tramonto calcolati restano i valori precedenti
    }

    /**
     * Night runs from tramonto up to midnight and from midnight up to alba, all in minutes of the
     * same day.
     */
    fun eNotte(): Boolean = minutiOra < alba || minutiOra >= tramonto

    /** Quota reale dell'astro in cielo, 0..1, alba->tramonto e tramonto->alba. */
    private fun quotaVera(): Double {
        // Day length in minutes, floored at 1 so the divisions below never divide by zero when
        // alba and tramonto coincide. With alba 360 and tramonto 1080 it is 720.
        val giorno = (tramonto - alba).coerceAtLeast(1.0)
        return if (!eNotte()) {
            ((minutiOra - alba) / giorno).coerceIn(0.0, 1.0)
        } else {
            val notte = (1440.0 - giorno).coerceAtLeast(1.0)
            // Minutes since sunset, wrapping past midnight. With tramonto 1080, 23:00 (1380) gives
            // 300 and 02:00 (120) gives 120 + 360 = 480. Over a 720-minute night these are 0.42
            // and 0.67.
            val sfasato = if (minutiOra >= tramonto) minutiOra - tramonto
            else minutiOra + (1440.0 - tramonto)
            (sfasato / notte).coerceIn(0.0, 1.0)
        }
    }

    // Palette del cielo in quattro atmosfere (notte, alba, giorno, tramonto),
    // coppie alto/basso interpolate a seconda dell'altezza reale del sole.
    private fun coloriCielo(): Pair<Int, Int> {
        val notte = Color.parseColor("#FF060B18") to Color.parseColor("#FF0F1B33")
        val alba = Color.parseColor("#FF243A63") to Color.parseColor("#FFB4633A")
        val giorno = Color.parseColor("#FF1B3C72") to Color.parseColor("#FF5E86B8")
        val tramonto = Color.parseColor("#FF1B2A4D") to Color.parseColor("#FFC26A33")

        val alt = Sole.altezzaGradi(latitudine, longitudine)
        // dopo metà giornata il crepuscolo è quello del tramonto, prima quello dell'alba
        val pomeriggio = minutiOra > (this.alba + this.tramonto) / 2
        return when {
            alt > 8f -> giorno
            alt > -1f -> { // crepuscolo: alba se sorge, tramonto se cala
                // With alt 3.5, q is 0.5, halfway between the day colours and the twilight
                // colours.
                val q = ((8f - alt) / 9f)   // 1 => -1°, 0 => 8°
                if (pomeriggio) mescola(giorno, tramonto, q) else mescola(giorno, alba, q)
            }
            alt > -8f -> { // sotto l'orizzonte: si scurisce
                val q = ((-1f - alt) / 7f)  // 0 => -1°, 1 => -8°
                // Without pomeriggio the blend is inverted: at -1° (q 0) it gives alba, and at
                // -8° (q 1) it gives notte.
                if (pomeriggio) mescola(tramonto, notte, q) else mescola(notte, alba, 1f - q)
            }
            else -> notte
        }
    }

    private fun mescola(
        a: Pair<Int, Int>,
        b: Pair<Int, Int>,
        q: Double,              // 0 => a, 1 => b
    ): Pair<Int, Int> {
        // Clamps q so colour channels cannot leave 0..255 when q falls outside 0..1.
        val t = q.coerceIn(0.0, 1.0).toFloat()
        return sfuma(a.first, b.first, t) to sfuma(a.second, b.second, t)
    }

    private fun sfuma(da: Int, fino: Int, t: Float): Int = Color.rgb(
        (Color.red(da) + (Color.red(fino) - Color.red(da)) * t).toInt(),
        (Color.green(da) + (Color.green(fino) - Color.green(da)) * t).toInt(),
        (Color.blue(da) + (Color.blue(fino) - Color.blue(da)) * t).toInt(),
    )

    override fun onDraw(tela: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout there is no size to draw into.
        if (w <= 0f || h <= 0f) return
        val notte = eNotte()

        // Cielo al corrente dell'ora
        val (alto, basso) = coloriCielo()
        pennello.shader = LinearGradient(
            0f, 0f, 0f, h, alto, basso, Shader.TileMode.CLAMP)
        tela.drawRect(0f, 0f, w, h, pennello)
        // Clears the shader so later colour-based draws are not painted with the gradient.
        pennello.shader = null

        // Stelle solo quando il sole è abbastanza sotto l'orizzonte
        val buio = quandoBuio()
        // Below 0.02 the stars would be almost invisible, so the 30 draws are skipped.
        if (buio > 0.02f) disegnaStelle(tela, w, h, buio)

        // Sole o luna lungo un arco da sinistra a destra
        val altezza = sin(Math.PI * quotaDisegnata).toFloat().coerceIn(0f, 1f)
        // The horizontal path spans 10%..90% of the width.
        val astroX = (0.1f * w + 0.8f * w * quotaDisegnata).toFloat()
        // At altezza 0 the centre sits on the hill line (0.76 h). At altezza 1 it is at 0.22 h.
        val astroY = h * 0.76f - h * 0.54f * altezza
        val raggioAstro = h * (0.085f + 0.065f * altezza)
        // Draws only while the top of the disc is above the bottom edge.
        if (astroY - raggioAstro < h) {
            if (notte) disegnaLuna(tela, astroX, astroY, raggioAstro, altezza)
            else disegnaSole(tela, astroX, astroY, raggioAstro, altezza)
        }

        disegnaNuvole(tela, w, h, altezza, notte)
        disegnaTerra(tela, w, h, h * 0.76f, altezza, notte)
    }

    // Quanto è buio: 0 col sole sopra i -2°, 1 dai -12° in giù
    private fun quandoBuio(): Float {
        val alt = Sole.altezzaGradi(latitudine, longitudine)
        // With alt -7 the result is 0.5.
        return ((-2.0 - alt) / 10.0).toFloat().coerceIn(0f, 1f)
    }

    private fun disegnaStelle(tela: Canvas, w: Float, h: Float, buio: Float) {
        for ((sx, sy, r) in stelle) {
            pennello.color =
                Color.argb(((60 + 70 * r) * buio).toInt().coerceIn(0, 255), 255, 255, 255)
            tela.drawCircle(sx * w, sy * h, r, pennello)
        }
    }

    private fun disegnaSole(tela: Canvas, x: Float, y: Float, r: Float, alto: Float) {
        // colore del sole: giallo caldo in alto, arancio vicino all'orizzonte
        val caldo = if (alto < 0.4f) Color.rgb(240, 120, 50) else Color.rgb(251, 191, 36)
        val alone = r * (3.4f - 0.8f * alto)
        pennello.shader = RadialGradient(
            x, y, alone,
            Color.argb((70 + 60 * alto).toInt(), Color.red(caldo), Color.green(caldo), Color.blue(caldo)),
            Color.TRANSPARENT, Shader.TileMode.CLAMP)
        tela.drawCircle(x, y, alone, pennello)
        pennello.shader = null
        pennello.color = caldo
        tela.drawCircle(x, y, r, pennello)
    }

    private fun disegnaLuna(tela: Canvas, x: Float, y: Float, r: Float, alto: Float) {
        // alone tenue della luna
        val alone = r * 2.8f
        pennello.shader = RadialGradient(
            x, y, alone,
            Color.argb((40 + 45 * alto).toInt(), 246, 168, 35), Color.TRANSPARENT,
            Shader.TileMode.CLAMP)
        tela.drawCircle(x, y, alone, pennello)
        pennello.shader = null
        pennello.color = Color.parseColor("#FFF6A823")
        tela.drawCircle(x, y, r, pennello)
        // mezzaluna: un disco del colore del cielo copre in parte il giallo
        pennello.color = coloriCielo().first
        tela.drawCircle(x + r * 0.42f, y - r * 0.26f, r * 0.92f, pennello)
    }

    private fun disegnaNuvole(tela: Canvas, w: Float, h: Float, alto: Float, notte: Boolean) {
        val bianco = if (notte) Color.rgb(90, 104, 140) else Color.rgb(236, 242, 250)
        // Nuvole solo nella parte destra del cielo
        tela.save()
        // Clips to the part right of 46% of the width. The save and restore keep the clip from
        // affecting later draws.
        tela.clipRect(w * 0.46f, 0f, w, h)
        for (nuvola in nuvole) {
            val cx = nuvola.x * w
            val cy = nuvola.y * h
            val r = h * 0.11f * nuvola.scala
            pennello.color = Color.argb(
                (nuvola.opacita * (if (notte) 0.8f else 1f)).toInt(),
                Color.red(bianco), Color.green(bianco), Color.blue(bianco))
            tela.drawCircle(cx, cy, r, pennello)
            tela.drawCircle(cx + r * 0.85f, cy + r * 0.18f, r * 0.78f, pennello)
            tela.drawCircle(cx - r * 0.8f, cy + r * 0.22f, r * 0.66f, pennello)
            tela.drawCircle(cx + r * 0.1f, cy + r * 0.4f, r * 0.85f, pennello)
        }
        tela.restore()
    }

    private fun disegnaTerra(
        tela: Canvas,
        w: Float,
        h: Float,
        cima: Float,
        alto: Float,
        notte: Boolean,
    ) {
        // Palette del pianeta
        // scuri di notte, verdi e terrosi di giorno

        // Colline sfondo
        val luce = if (notte) 0.14f else 0.30f + 0.45f * alto
        // During the day at alto 1, luce is 0.75, giving rgb(80, 89, 69). At night luce 0.14 gives
        // rgb(37, 44, 37).
        val silhouette = Color.rgb(
            (28 + 70 * luce).toInt().coerceAtMost(255),
            (34 + 74 * luce).toInt().coerceAtMost(255),
            (30 + 52 * luce).toInt().coerceAtMost(255),
        )
        // The shared path is rebuilt on every frame because the width, height and cima can change.
        collina.reset()
        collina.moveTo(0f, cima + h * 0.10f)
        collina.cubicTo(w * 0.18f, cima - h * 0.05f, w * 0.34f, cima + h * 0.07f, w * 0.52f, cima + h * 0.02f)
        collina.cubicTo(w * 0.72f, cima - h * 0.04f, w * 0.86f, cima + h * 0.08f, w, cima + h * 0.01f)
        collina.lineTo(w, h)
        collina.lineTo(0f, h)
        collina.close()
        pennello.color = silhouette
        tela.drawPath(collina, pennello)
        // Sfumature
        val verdolino = LinearGradient(
            0f, cima - h * 0.06f, 0f, cima + h * 0.10f,
            Color.argb(if (notte) 22 else (60 + 70 * alto).toInt().coerceAtMost(255),
                if (notte) 120 else 255, if (notte) 150 else 214, if (notte) 220 else 150),
            Color.TRANSPARENT, Shader.TileMode.CLAMP)
        pennello.shader = verdolino
        tela.drawPath(collina, pennello)
        pennello.shader = null

        // Sagome di tre alberi sulla collina, ognuno più alto del precedente
        pennello.color = Color.argb(if (notte) 200 else 170, 12, 18, 26)
        listOf(0.09f, 0.27f, 0.40f).forEachIndexed { indice, posizione ->
            val base = cima + h * 0.13f
            // Each tree is 0.025 h taller than the one before: trunk tops sit 0.09, 0.115 and 0.14
            // h above a base 0.13 h below cima.
            val quota = base - h * (0.09f + indice * 0.025f)
            tela.drawRect(w * posizione - w * 0.004f, quota, w * posizione + w * 0.004f, base, pennello)
            tela.drawCircle(w * posizione, quota, h * (0.04f + indice * 0.01f), pennello)
        }
    }
}
