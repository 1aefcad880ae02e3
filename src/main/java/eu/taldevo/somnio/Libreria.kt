package eu.taldevo.somnio

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * LIBRERIA LOCALE
 *
 * Raccolta di libri/video da file o da YouTube. I FILE vengono copiati nel telefono (così funzionano
 * anche offline). I video YouTube, invece, NON si scaricano: si salva solo l'id del video, da
 * riprodurre poi tramite [Voce.embed].
 *
 * Usa solo [Context] e la chiave dell'account (per tenere la libreria separata per ogni account).
 */
class Libreria(private val ctx: Context, private val chiaveAccount: String) {

    data class Voce(
        val id: String,
        val nome: String,
        val tipo: Tipo,
        val riferimento: String,   // YOUTUBE: id del video · FILE: nome del file salvato
        val creataIl: Long,
        var posizione: Int = 0,    // "Segnalibro": secondi a cui si era fermato il bambino
        var aggiornatoIl: Long = creataIl   // ultima modifica (rinomina o segnalibro)
    ) {
        enum class Tipo { FILE, YOUTUBE }
        // URL pronto per l'iframe. `modestbranding` riduce il logo YouTube; `playsinline` serve su alcuni dispositivi.
        fun embed(): String =
            "https://www.youtube-nocookie.com/embed/$riferimento" +
            "?enablejsapi=1&autoplay=0&rel=0&modestbranding=1&controls=0&playsinline=1"
    }

    // Cartella dentro l'area privata dell'app, una per account: nessun permesso dell'archivio necessario.
    private val cartella: File by lazy {
        // The key is lowercased before hashing, so keys differing only in case share a folder.
        // toUInt keeps negative hashes positive; for example, -1 becomes "ffffffff".
        File(ctx.filesDir, "lib_" + chiaveAccount.lowercase().hashCode().toUInt().toString(16))
            .apply { mkdirs() }
    }
    private val indice: File get() = File(cartella, "indice.json")
    // Vero se l'ultima lettura ha trovato l'indice ma non l'ha potuto leggere: allora non si riscrive.
    private var illeggibile = false

    /** Tutte le voci, più recenti in cima. */
    fun tutte(): List<Voce> {
        illeggibile = false
        if (!indice.exists()) return emptyList()
        return try {
            val a = JSONArray(indice.readText())
            // Entries that fail to parse are skipped one by one. A broken index file yields an
            // empty list through the catch, and salva then leaves the file as it is.
            buildList { for (i in 0 until a.length()) daJson(a.optJSONObject(i))?.let { add(it) } }
                .sortedByDescending { it.creataIl }
        } catch (e: Exception) { illeggibile = true; emptyList() }
    }

    fun voce(id: String): Voce? = tutte().firstOrNull { it.id == id }

    /** Importa un file dal telefono (es. un PDF) nella libreria. Ritorna la voce, o null se fallisce. */
    fun aggiungiFile(origine: Uri, nome: String): Voce? {
        // The same UUID serves as both the id and the file name, so elimina and fileDi find the
        // file through riferimento.
        val nomeFile = UUID.randomUUID().toString()
        val dest = File(cartella, nomeFile)
        return try {
            // If the resolver returns no stream, nothing is written and null is returned before
            // the index changes.
            ctx.contentResolver.openInputStream(origine)?.use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            } ?: return null
            val v = Voce(nomeFile, nome, Voce.Tipo.FILE, nomeFile, System.currentTimeMillis())
            // The index is written only after the copy succeeds. If it cannot be written, the catch
            // removes the copy and null is returned.
            check(salva(tutte() + v))
            v
        } catch (e: Exception) {
            // Removes a partially copied file, so a failed import leaves no orphan in the folder.
            dest.delete(); null
        }
    }

    /** Aggiunge un video YouTube dato il link. Non duplica se esiste già. Null se il link non è valido. */
    fun aggiungiYoutube(url: String, nome: String? = null): Voce? {
        val id = idYoutube(url) ?: return null
        // Duplicates are checked by video id, not by URL, so youtu.be and watch links to the same
        // video return the existing entry.
        val esistente = tutte().firstOrNull { it.tipo == Voce.Tipo.YOUTUBE && it.riferimento == id }
        if (esistente != null) return esistente
        // A blank or missing name becomes "Video" plus the id.
        val v = Voce(UUID.randomUUID().toString(), nome?.takeIf { it.isNotBlank() }
            ?: "Video $id", Voce.Tipo.YOUTUBE, id, System.currentTimeMillis())
        salva(tutte() + v)
        return v
    }

    fun rinomina(id: String, nuovo: String) {
        // Blank names are ignored. An unknown id rewrites the index unchanged.
        val n = nuovo.trim(); if (n.isEmpty()) return
        salva(tutte().map { if (it.id == id) it.copy(nome = n, aggiornatoIl = System.currentTimeMillis()) else it })
    }

    fun elimina(id: String) {
        val v = voce(id) ?: return
        if (v.tipo == Voce.Tipo.FILE) File(cartella, v.riferimento).delete()
        salva(tutte().filterNot { it.id == id })
    }

    /** Salva il punto del video a cui si era fermato il bambino (segnalibro). */
    fun segnaPosizione(id: String, secondi: Int) {
        // Negative seconds are stored as 0.
        salva(tutte().map { if (it.id == id) it.copy(posizione = secondi.coerceAtLeast(0), aggiornatoIl = System.currentTimeMillis()) else it })
    }

    /** File salvato, per i FILE. */
    fun fileDi(v: Voce): File = File(cartella, v.riferimento)

    /** Quanto spazio occupano i libri salvati (solo i file; i video YouTube non occupano nulla qui). */
    fun quantoOccupa(): Long =
        cartella.listFiles()?.filterNot { it.name == "indice.json" }?.sumOf { it.length() } ?: 0L

    // ---------- interni ----------

    private fun salva(voci: List<Voce>): Boolean {
        // An index that could not be read is not overwritten, so its entries are not lost.
        if (illeggibile) return false
        val a = JSONArray()
        for (v in voci) a.put(JSONObject().apply {
            put("id", v.id); put("nome", v.nome); put("tipo", v.tipo.name)
            put("riferimento", v.riferimento); put("creataIl", v.creataIl)
            put("posizione", v.posizione); put("aggiornatoIl", v.aggiornatoIl)
        })
        // False when the index was not saved. Only aggiungiFile acts on it.
        return runCatching { indice.writeText(a.toString()) }.isSuccess
    }

    private fun daJson(o: JSONObject?): Voce? {
        if (o == null) return null
        // An unknown or missing type drops the entry instead of failing the whole list.
        val tipo = runCatching { Voce.Tipo.valueOf(o.optString("tipo")) }.getOrNull() ?: return null
        val id = o.optString("id"); if (id.isEmpty()) return null
        // Entries saved without aggiornatoIl fall back to creataIl, matching the constructor
        // default.
        return Voce(id, o.optString("nome", "Senza nome"), tipo, o.optString("riferimento"),
            o.optLong("creataIl"), o.optInt("posizione"), o.optLong("aggiornatoIl", o.optLong("creataIl")))
    }

    companion object {
        /** Estrae l'id di un video da un qualunque link YouTube (anche youtu.be, shorts, embed). */
        fun idYoutube(url: String): String? {
            val u = url.trim()
            if (u.isEmpty()) return null
            val pattern = listOf(
                Regex("youtu\\.be/([A-Za-z0-9_-]{6,})"),
                Regex("[?&]v=([A-Za-z0-9_-]{6,})"),
                Regex("/shorts/([A-Za-z0-9_-]{6,})"),
                Regex("/embed/([A-Za-z0-9_-]{6,})")
            )
            // Patterns are tried in order and the first match wins. Ids need at least 6 of the
            // characters A-Z, a-z, 0-9, underscore or hyphen.
            for (p in pattern) p.find(u)?.let { return it.groupValues[1] }
            return null
        }

        /**
         * This is true exactly when idYoutube finds an id.
         */
        fun eYoutube(url: String): Boolean = idYoutube(url) != null
    }
}
