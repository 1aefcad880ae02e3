package eu.taldevo.somnio

import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Lettore di audio da YOUTUBE per il sonno.
 *
 * Settare [alTermine] per ricevere un callback quando il video finisce.
 */
class LettoreYoutube(ctx: Context) {

    val vista: WebView = WebView(ctx).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = WebViewClient()
        setBackgroundColor(Color.BLACK)
    }

    private var pronto = false
    private val inAttesa = mutableListOf<String>()
    private var ripeti = false
    // Posizioni chieste e non ancora arrivate, e se chiudi aspetta l'ultima per spegnere la pagina.
    private var domande = 0
    private var daChiudere = false

    /** Notifica il chiamante quando l’API JS è pronta a ricevere comandi. */
    var quandoPronto: (() -> Unit)? = null

    /** Notifica il chiamante quando il video finisce (solo se ripeti == false). */
    var alTermine: (() -> Unit)? = null

    init {
        vista.addJavascriptInterface(Ponte(), "Somnio")
    }

    /** Carica un video YouTube per ID, a partire da [daSecondi], opzionale ripetizione in cerchio. */
    fun carica(videoId: String, daSecondi: Int = 0, inCerchio: Boolean = false) {
        // A new load resets readiness and drops commands queued for the previous video.
        pronto = false
        inAttesa.clear()
        ripeti = inCerchio
        // The base URL gives the inline page an https origin, which the YouTube iframe API needs
        // to load.
        vista.loadDataWithBaseURL("https://www.youtube-nocookie.com", pagina(videoId, daSecondi), "text/html", "utf-8", null)
    }

    fun avvia() = manda("p.playVideo()")
    fun pausa() = manda("p.pauseVideo()")
    fun volume(v: Float) = manda("p.setVolume(${(v.coerceIn(0f, 1f) * 100).toInt()})")
    fun vaiA(secondi: Int) = manda("p.seekTo(${secondi.coerceAtLeast(0)}, true)")

    /** Chiede a JS la posizione corrente (secondi) e la passa al callback. */
    fun chiediPosizione(poi: (Int) -> Unit) {
        // Runs directly rather than through the queue; before the player exists the JS catch
        // yields 0, and a non-numeric result also falls back to 0.
        domande++
        vista.evaluateJavascript("(function(){try{return Math.floor(p.getCurrentTime())}catch(e){return 0}})()") { s ->
            poi(s?.trim('"')?.toFloatOrNull()?.toInt() ?: 0)
            if (--domande == 0 && daChiudere) chiudi()
        }
    }

    fun chiudi() {
        // Una pagina spenta non risponde piu': con una posizione in arrivo, si spegne dopo averla data.
        daChiudere = true
        if (domande > 0) return
        runCatching {
            vista.loadUrl("about:blank")
            // After destroy the view must not be used again; later commands would hit a destroyed
            // WebView.
            vista.destroy()
        }
    }

    // ── interni ─────────────────────────────────────────────────────────────

    private fun manda(js: String) {
        // Commands issued before the player's onReady are queued and replayed in order by
        // Ponte.pronto.
        if (!pronto) { inAttesa.add(js); return }
        esegui(js)
    }

    private fun esegui(js: String) {
        vista.post {
            // Wrapped in try so a JS error in one command never breaks later ones; posting keeps
            // WebView calls on its thread.
            runCatching { vista.evaluateJavascript("try{$js}catch(e){}", null) }
        }
    }

    private fun pagina(videoId: String, daSecondi: Int): String {
        // l'ID finisce in una stringa JS dentro <script>: va neutralizzato
        val idSicuro = videoId.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c")
        return """
        <!DOCTYPE html><html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html,body{margin:0;padding:0;background:#000;overflow:hidden}
        #p{width:100vw;height:100vh}</style></head>
        <body><div id="p"></div>
        <script src="https://www.youtube.com/iframe_api"></script>
        <script>
          var p;
          function onYouTubeIframeAPIReady(){
            p = new YT.Player('p', {
              videoId: '$idSicuro',
              playerVars: {controls:0, rel:0, modestbranding:1, playsinline:1,
                           start:$daSecondi, autoplay:0},
              events: {
                onReady: function(){ Somnio.pronto(); },
                onStateChange: function(e){ if (e.data === YT.PlayerState.ENDED) Somnio.finito(); }
              }
            });
          }
        </script></body></html>
    """.trimIndent()
    }

    private inner class Ponte {
        @JavascriptInterface
        fun pronto() {
            // JavascriptInterface methods run on a WebView background thread, so state changes are
            // posted back to the UI thread.
            vista.post {
                pronto = true
                inAttesa.forEach(::esegui)
                inAttesa.clear()
                quandoPronto?.invoke()
            }
        }

        @JavascriptInterface
        fun finito() {
            vista.post {
                // Looping is done by seeking to 0 and playing again, since the embed parameters
                // have no loop set.
                if (ripeti) manda("p.seekTo(0, true); p.playVideo()")
                else alTermine?.invoke()
            }
        }
    }
}
