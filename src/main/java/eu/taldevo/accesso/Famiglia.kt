package eu.taldevo.accesso

/**
 * La famiglia: i servizi dove vive l'account e le app sorelle.
 */
object Famiglia {

    data class Servizio(val nome: String, val indirizzo: String, val aCosaServe: String)

    /** [scarica] è null finché l'app non è pubblicata. */
    data class App(val nome: String, val pacchetto: String, val scarica: String?)

    val SERVIZI = listOf(
        Servizio("Working With Web", "workingwithweb.example", "Il portale del tuo account: profilo e codici."),
        Servizio("SoWay", "sorella.example", "L'agente SoWay, con lo stesso account."),
        Servizio("Somnio", "cuscino.example", "Il cuscino, la libreria e la Sleep App."),
    )

    /**
     * This list is private so callers go through sorelleDi, which drops the asking app. For
     * eu.taldevo.somnio, only Creator and Store remain.
     */
    private val APP = listOf(
        App("Somnio", "eu.taldevo.somnio", "https://cuscino.example/app/scarica/android"),
        App("Creator", "eu.taldevo.creator", "https://workingwithweb.example/creator/scarica/android"),
        App("Store", "eu.taldevo.store", null),
    )

    /** Le app della famiglia, tranne quella che chiede. */
    fun sorelleDi(pacchetto: String): List<App> = APP.filter { it.pacchetto != pacchetto }
}
