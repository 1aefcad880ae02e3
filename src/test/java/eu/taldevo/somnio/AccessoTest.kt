/*
 * Drives the login screen as a user would, from the launcher activity onward, against the portal
 * started by Banco: registration, local form checks, email login, Google sign-in and a start while
 * already logged in. Fields are filled by their hint and buttons are tapped by their exact text,
 * so changing either on the screen breaks these tests. Work on Dispatchers.IO is awaited with
 * Banco.aspetta. Each test uses a fresh random email, so accounts that earlier tests left on the
 * portal don't clash.
 */
package eu.taldevo.somnio

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.somnio.Banco.mostra
import eu.taldevo.somnio.Banco.scrivi
import eu.taldevo.somnio.Banco.tocca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessoTest {

    /**
     * The login screen finishes itself once access succeeds; only then is the activity it started
     * opened and checked to be the player.
     */
    private fun apreIlLettore(a: Activity): Activity {
        Banco.aspetta("il lettore aperto") { a.isFinishing }
        return Banco.segui(a).also { assertTrue(it is LettoreActivity) }
    }

    private fun iscrivi(a: Activity, nome: String, email: String, telefono: String, password: String) {
        a.scrivi("Nome", nome)
        a.scrivi("Email", email)
        a.scrivi("WhatsApp (es. +39333...)", telefono)
        a.scrivi("Password (almeno 8 caratteri)", password)
        a.tocca("Registrati")
    }

    /** Un account del portale, poi fuori: la schermata d'ingresso torna vuota. */
    private fun accountEsistente(email: String) {
        // Registers straight through Accesso, then esci empties Forziere. The next launch
        // therefore lands on the login screen while the account already exists on the portal.
        val accesso = Accesso(Forziere(Banco.app))
        assertTrue(accesso.registra(email, "Bea", "password1", "+393331234567").riuscito)
        accesso.esci()
    }

    @Test
    fun registrazioneConEmailApreIlLettore() {
        val a = Banco.avvia()
        val email = Banco.nuovaEmail()
        // Spaces, brackets and a dash around a prefixed number are expected to pass the check and
        // reach the player.
        iscrivi(a, "Ada", email, " +39 (333) 123-4567 ", "password1")
        assertTrue(apreIlLettore(a).mostra("In riproduzione"))
        assertEquals(email, Forziere(Banco.app).email)
    }

    @Test
    fun controlliDellaRegistrazione() {
        val a = Banco.avvia()
        val email = Banco.nuovaEmail()
        // The same screen is reused: each row overwrites all four fields, has exactly one field
        // wrong and expects its own message.
        for ((campi, messaggio) in listOf(
            listOf("", email, "+393331234567", "password1") to "Scrivi il tuo nome.",
            listOf("Ada", "ada@", "+393331234567", "password1") to "Questa email non sembra valida.",
            listOf("Ada", email, "+393331234567", "corta") to "La password deve avere almeno 8 caratteri.",
            listOf("Ada", email, "3331234567", "password1") to "Scrivi il numero WhatsApp col prefisso, es. +393331234567.",
        )) {
            iscrivi(a, campi[0], campi[1], campi[2], campi[3])
            assertTrue(messaggio, a.mostra(messaggio))
        }
        // None of the rejected attempts may have started another activity.
        assertNull(shadowOf(a).peekNextStartedActivity())
        accountEsistente(email)
        // The same valid data now gets the portal's 409, which Accesso.conserva turns into the
        // already-registered message.
        iscrivi(a, "Ada", email, "+393331234567", "password1")
        Banco.aspetta("il rifiuto del portale") { a.mostra("Questa email e' gia' registrata") }
    }

    @Test
    fun accessoConEmailEPassword() {
        val email = Banco.nuovaEmail()
        accountEsistente(email)
        val a = Banco.avvia()
        a.tocca("Ho già un account")
        // In login mode no visible text may contain Nome.
        assertFalse(a.mostra("Nome"))
        a.tocca("Entra")
        assertTrue(a.mostra("Servono email e password."))
        a.scrivi("Email", email)
        a.scrivi("Password (almeno 8 caratteri)", "sbagliata")
        a.tocca("Entra")
        // A wrong password comes back from the portal as 401.
        Banco.aspetta("il rifiuto del portale") { a.mostra("Il portale non accetta queste credenziali") }
        a.scrivi("Password (almeno 8 caratteri)", "password1")
        a.tocca("Entra")
        apreIlLettore(a)
        assertTrue(Forziere(Banco.app).autenticato())
    }

    @Test
    fun googleSconosciutoChiedeIlNumeroPoiRientraDaSolo() {
        val email = Banco.nuovaEmail()
        // A Google account on the device that the portal doesn't know yet: the portal answers 404,
        // accediConGoogle returns null and the screen asks for the number.
        shadowOf(AccountManager.get(Banco.app)).addAccount(Account(email, "com.google"))
        val a = Banco.avvia()
        a.tocca("Continua con Google")
        Banco.aspetta("la richiesta del numero") { a.mostra("Manca solo una cosa") }
        assertTrue(a.mostra(email))
        a.scrivi("WhatsApp (es. +393331234567)", "333")
        a.tocca("Completa la registrazione")
        assertTrue(a.mostra("Scrivi il numero col prefisso"))
        a.scrivi("WhatsApp (es. +393331234567)", "+393331234567")
        a.tocca("Completa la registrazione")
        apreIlLettore(a)
        Accesso(Forziere(Banco.app)).esci()

        // After the logout, a second launch with the same Google account is expected to skip the
        // number and go straight to the player.
        val b = Banco.avvia()
        b.tocca("Continua con Google")
        apreIlLettore(b)
        assertEquals(email, Forziere(Banco.app).email)
    }

    @Test
    fun googleSenzaAccountSulTelefono() {
        val a = Banco.avvia()
        a.tocca("Continua con Google")
        // With no Google account on the device, the screen shows an error and opens nothing.
        assertTrue(a.mostra("Google non ha trovato credenziali per questa app."))
        assertNull(shadowOf(a).peekNextStartedActivity())
    }

    @Test
    fun giaDentroVaDrittoAlLettoreERinnovaIlCodice() {
        Banco.avviaDentro()
        val forziere = Forziere(Banco.app)
        val vecchio = forziere.wpCodice
        // An expiry 30 minutes (1,800,000 ms) away must count as due for renewal, so the launch
        // has to renew the code in the background while it opens the player.
        forziere.wpCodiceScadeA = System.currentTimeMillis() + 30 * 60 * 1000L
        assertTrue(forziere.codiceWpDaRinnovare())
        val a = Banco.avvia()
        apreIlLettore(a)
        Banco.aspetta("il codice rinnovato") { forziere.wpCodice != vecchio }
        assertFalse(forziere.codiceWpDaRinnovare())
    }
}
