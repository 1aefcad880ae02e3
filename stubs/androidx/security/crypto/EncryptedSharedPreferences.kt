// Stand-in di androidx.security.crypto (EncryptedSharedPreferences), che i registri qui non servono.
// Cifra davvero, con javax.crypto: i nomi in modo deterministico (HMAC-SHA256, così lo stesso nome
// ritrova la sua voce), i valori con AES-GCM. Ha solo i metodi che l'app chiama.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec

class EncryptedSharedPreferences private constructor(
    private val archivio: SharedPreferences,
    private val chiave: MasterKey,
) : SharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey)
    }

    private fun nomeCifrato(nome: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(chiave.chiave) }
        return Base64.encodeToString(mac.doFinal(nome.toByteArray()), Base64.NO_WRAP)
    }

    // Il valore porta con sé il suo tipo; il nome cifrato fa da dato associato.
    private fun cifra(nome: String, valore: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, chiave.chiave, GCMParameterSpec(128, iv))
        c.updateAAD(nome.toByteArray())
        return Base64.encodeToString(iv + c.doFinal(valore.toByteArray()), Base64.NO_WRAP)
    }

    private fun leggi(nome: String): String? {
        val n = nomeCifrato(nome)
        val dati = Base64.decode(archivio.getString(n, null) ?: return null, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, chiave.chiave, GCMParameterSpec(128, dati, 0, 12))
        c.updateAAD(n.toByteArray())
        return String(c.doFinal(dati, 12, dati.size - 12))
    }

    override fun getString(key: String, defValue: String?): String? =
        leggi(key)?.removePrefix("s:") ?: defValue
    override fun getLong(key: String, defValue: Long): Long =
        leggi(key)?.removePrefix("l:")?.toLong() ?: defValue
    override fun getInt(key: String, defValue: Int): Int =
        leggi(key)?.removePrefix("i:")?.toInt() ?: defValue
    /**
     * From here to the listener methods, every call throws UnsupportedOperationException, while
     * the library class reads floats and booleans, answers contains and getAll, and takes change
     * listeners.
     */
    override fun getFloat(key: String, defValue: Float): Float = nonServe()
    override fun getBoolean(key: String, defValue: Boolean): Boolean = nonServe()
    override fun contains(key: String): Boolean = nonServe()
    override fun getAll(): Map<String, *> = nonServe()
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = nonServe()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        nonServe()
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        nonServe()

    override fun edit(): SharedPreferences.Editor = Modifica(archivio.edit())

    private inner class Modifica(private val e: SharedPreferences.Editor) : SharedPreferences.Editor {
        private fun metti(nome: String, valore: String?) = apply {
            val n = nomeCifrato(nome)
            if (valore == null) e.remove(n) else e.putString(n, cifra(n, valore))
        }
        override fun putString(key: String, value: String?) = metti(key, value?.let { "s:$it" })
        override fun putLong(key: String, value: Long) = metti(key, "l:$value")
        override fun putInt(key: String, value: Int) = metti(key, "i:$value")
        // Float, boolean and string-set writes throw here, while the library stores them.
        override fun putFloat(key: String, value: Float): SharedPreferences.Editor = nonServe()
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = nonServe()
        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor = nonServe()
        override fun remove(key: String) = apply { e.remove(nomeCifrato(key)) }
        override fun clear() = apply { e.clear() }
        override fun commit(): Boolean = e.commit()
        override fun apply() = e.apply()
    }

    // Quel che Somnio non chiama non c'è.
    private fun nonServe(): Nothing = throw UnsupportedOperationException("non serve a Somnio")
}
