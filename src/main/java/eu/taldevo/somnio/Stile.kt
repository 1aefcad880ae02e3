/*
 * Builds Somnio's views in code: each view helper returns a new configured view, with colours read
 * through ContextCompat from resources and sizes given in dp and turned into pixels by dp. The
 * private testo is the base for labels and for bottone, which adds centring, a background and a
 * click action; the public button, pill and label helpers are thin variants of these two. Callers
 * decide where the views go, and margineSotto gives them LinearLayout params for that. cursore and
 * interruttore set their starting value before attaching the listener, so the callback only sees
 * later changes.
 */
package eu.taldevo.somnio

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Le viste di Somnio, fatte in codice con i colori e gli sfondi di res/.
 */
object Stile {

    /**
     * Rounds dp times the screen density to whole pixels: at density 3, dp(c, 18) gives 54 and
     * dp(c, 1) gives 3.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).roundToInt()

    private fun colore(c: Context, id: Int) = ContextCompat.getColor(c, id)

    /**
     * Shared base for every label and button here. The size goes through
     * TextView.setTextSize(float), so it is in sp. Bold switches to the sans-serif bold face, and
     * non-bold text keeps the default face.
     */
    private fun testo(c: Context, t: String, misura: Float, coloreId: Int, grassetto: Boolean = false) =
        TextView(c).apply {
            text = t
            textSize = misura
            setTextColor(colore(c, coloreId))
            if (grassetto) setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
        }

    fun titolo(c: Context, t: String) = testo(c, t, 30f, R.color.somnio_testo, grassetto = true)
    fun sottotitolo(c: Context, t: String) = testo(c, t, 19f, R.color.somnio_testo, grassetto = true)
    fun nota(c: Context, t: String) = testo(c, t, 14f, R.color.somnio_testo_tenue)
    /**
     * Letter spacing is in ems, so 0.08 adds 8% of the text size between letters.
     */
    fun etichetta(c: Context, t: String) =
        testo(c, t, 12f, R.color.somnio_oro, grassetto = true).apply { letterSpacing = 0.08f }

    /** Nascosto finche' qualcuno non lo mostra. */
    fun errore(c: Context) = testo(c, "", 14f, R.color.somnio_errore).apply { visibility = View.GONE }

    /**
     * A vertical column on the card background with 18 dp of padding on all four sides; the caller
     * adds the children.
     */
    fun card(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.sfondo_card)
        setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18))
    }

    fun rigaOrizzontale(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Full width, height wrapped to the content, bottom margin given in dp; these are LinearLayout
     * params, so they only fit children of a LinearLayout.
     */
    fun margineSotto(c: Context, v: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(c, v) }

    fun campo(c: Context, suggerimento: String, tipo: Int) = EditText(c).apply {
        hint = suggerimento
        inputType = tipo
        textSize = 15f
        setTextColor(colore(c, R.color.somnio_testo))
        setHintTextColor(colore(c, R.color.somnio_testo_tenue))
        setBackgroundResource(R.drawable.sfondo_campo)
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
    }

    /**
     * Builds on testo, so every button is a bold 15 sp TextView; the listener ignores the clicked
     * view and just runs azione.
     */
    private fun bottone(c: Context, t: String, sfondo: Int, coloreId: Int, azione: () -> Unit) =
        testo(c, t, 15f, coloreId, grassetto = true).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(sfondo)
            setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13))
            setOnClickListener { azione() }
        }

    fun bottoneOro(c: Context, t: String, azione: () -> Unit) =
        bottone(c, t, R.drawable.sfondo_oro, R.color.somnio_su_oro, azione)

    fun bottoneContorno(c: Context, t: String, azione: () -> Unit) =
        bottone(c, t, R.drawable.sfondo_contorno, R.color.somnio_oro, azione)

    /** Il logo di Google accanto al testo. */
    fun bottoneGoogle(c: Context, t: String, azione: () -> Unit) = rigaOrizzontale(c).apply {
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.sfondo_google)
        setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12))
        // The logo is fixed at 20×20 dp with 10 dp before the text. Neither the image nor the
        // label has a listener, so the listener on the row handles taps anywhere on the pill.
        addView(ImageView(c).apply { setImageResource(R.drawable.logo_google) },
            LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)).apply { rightMargin = dp(c, 10) })
        // The label takes the somnio_sfondo colour, set against the sfondo_google background.
        addView(testo(c, t, 15f, R.color.somnio_sfondo, grassetto = true))
        setOnClickListener { azione() }
    }

    /** La parola fra due linee. */
    fun separatore(c: Context, parola: String) = rigaOrizzontale(c).apply {
        gravity = Gravity.CENTER_VERTICAL
        fun linea() = View(c).apply { setBackgroundColor(colore(c, R.color.somnio_bordo)) }
        // Each line has zero width and weight 1, so the two lines share equally the space the word
        // leaves and keep the word centred; they are 1 dp high.
        addView(linea(), LinearLayout.LayoutParams(0, dp(c, 1), 1f))
        addView(nota(c, parola).apply { setPadding(dp(c, 12), 0, dp(c, 12), 0) })
        addView(linea(), LinearLayout.LayoutParams(0, dp(c, 1), 1f))
    }

    /** Una pillola: oro quando e' scelta, col contorno altrimenti. */
    fun pastiglia(c: Context, t: String, scelta: Boolean, azione: () -> Unit) =
        bottone(c, t, if (scelta) R.drawable.sfondo_oro else R.drawable.sfondo_contorno,
            if (scelta) R.color.somnio_su_oro else R.color.somnio_testo, azione).apply {
            // Runs after bottone, so the 13 sp size and 8/9 dp padding replace bottone's 15 sp and
            // 16/13 dp; isSelected mirrors scelta.
            isSelected = scelta
            textSize = 13f
            maxLines = 1
            setPadding(dp(c, 8), dp(c, 9), dp(c, 8), dp(c, 9))
        }

    /**
     * L'etichetta, il valore (scritto da [formato]) e una barra da [min] a [max] a passi di [passo].
     * Ogni spostamento richiama [alCambio] col valore nuovo.
     */
    fun cursore(
        c: Context, t: String, min: Int, max: Int, passo: Int, valore: Int,
        formato: (Int) -> String, alCambio: (Int) -> Unit,
    ): View = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(c, 6), 0, dp(c, 6))
        // Created first so that the listener below can rewrite it; it starts from formato(valore),
        // not from the clamped bar position.
        val mostra = testo(c, formato(valore), 14f, R.color.somnio_oro, grassetto = true)
        addView(rigaOrizzontale(c).apply {
            // Weight 1 with zero width gives the label all the spare width, which pushes the value
            // to the right end of the row.
            addView(testo(c, t, 14f, R.color.somnio_testo), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(mostra)
        })
        addView(SeekBar(c).apply {
            // The bar counts steps, not values: with min 0, max 100 and passo 5 it has 20 steps,
            // and integer division drops any remainder of max - min.
            this.max = (max - min) / passo
            // A starting value outside the range is clamped to the first or last step. A value
            // between steps rounds down toward min: 17 with min 0 and passo 5 gives step 3.
            progress = ((valore - min) / passo).coerceIn(0, this.max)
            // Attached after progress is set, so building the slider never calls alCambio with the
            // starting value.
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(barra: SeekBar, p: Int, dallUtente: Boolean) {
                    // Maps the step back to a value: step 3 with min 5 and passo 5 gives 20.
                    // dallUtente is ignored, so progress set from code also updates the text and
                    // calls alCambio.
                    val v = min + p * passo
                    mostra.text = formato(v)
                    alCambio(v)
                }
                override fun onStartTrackingTouch(barra: SeekBar) {}
                override fun onStopTrackingTouch(barra: SeekBar) {}
            })
        })
    }

    fun interruttore(c: Context, t: String, acceso: Boolean, alCambio: (Boolean) -> Unit) = Switch(c).apply {
        text = t
        textSize = 14f
        // Set before the listener, so the initial state never reaches alCambio.
        isChecked = acceso
        setTextColor(colore(c, R.color.somnio_testo))
        setOnCheckedChangeListener { _, v -> alCambio(v) }
    }
}
