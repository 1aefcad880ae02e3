package eu.taldevo.accesso

/**
 * Le impostazioni dei servizi esterni.
 */
object Config {
    /** Il client id "web" del progetto Google: i token d'identità sono emessi per lui. */
    const val googleClientId = "CLIENT_ID_GOOGLE_PLACEHOLDER.apps.googleusercontent.com"

    /** Dove risponde il Portale Alfa; chi prova l'app lo punta su questa macchina. */
    @Volatile
    var portale: String = "https://portale-alfa.example"
}
