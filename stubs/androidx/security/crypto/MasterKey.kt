// Stand-in di androidx.security.crypto (MasterKey), che i registri qui non servono. Robolectric non ha
// il Keystore di Android: la chiave maestra AES-256 è di questo stand-in, tenuta nell'area privata dell'app.
package androidx.security.crypto

import android.content.Context
import android.util.Base64
import java.io.File
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val chiave: SecretKey) {

    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        private var schema = KeyScheme.AES256_GCM

        /**
         * The scheme is kept but unused: the key is always AES-256.
         */
        fun setKeyScheme(schema: KeyScheme): Builder = apply { this.schema = schema }

        fun build(): MasterKey {
            val file = File(context.noBackupFilesDir, "chiave_maestra")
            if (!file.exists()) {
                val nuova = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                file.writeText(Base64.encodeToString(nuova.encoded, Base64.NO_WRAP))
            }
            return MasterKey(SecretKeySpec(Base64.decode(file.readText(), Base64.NO_WRAP), "AES"))
        }
    }
}
