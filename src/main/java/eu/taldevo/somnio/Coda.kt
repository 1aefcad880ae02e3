package eu.taldevo.somnio

/**
 * Coda di riproduzione in memoria — il motore che dice "qual è il brano adesso", "qual è il
 * prossimo", e che si ricorda *dove* si è rimasti.
 *
 * Quando una voce viene spostata, la coda insegue il brano di cui aveva memoria, anziché fidarsi
 * ciecamente dell'indice.
 *
 * Se la posizione finisce oltre la fine della coda, si riparte dall'inizio.
 *
 * Il **casuale** non lo scopre da sola interrogando le impostazioni, ma lo riceve da chi la usa.
 */
class Coda {

    /**
     * Stored in insertion order; moves, removals and additions change this list, while shuffle
     * mode only reorders ordine.
     */
    private val voci = mutableListOf<Libreria.Voce>()
    /**
     * Stays inside voci.indices whenever the list is non-empty; in shuffle mode it indexes ordine,
     * not voci directly.
     */
    private var indice = 0
    /**
     * Permutation of voci.indices; rebuilt after every change to the list so its size matches
     * voci.
     */
    private var ordine = mutableListOf<Int>()

    /** Modo casuale. Cambiarlo rifà l'ordine di riproduzione, restando sul brano di adesso. */
    var casuale = false
        set(v) { indice = posizioneReale(); field = v; rifaiOrdine() }

    val quante: Int get() = voci.size
    val vuota: Boolean get() = voci.isEmpty()

    /** La coda così com'è nella sua forma naturale, per chi deve mostrarla. */
    fun elenco(): List<Libreria.Voce> = voci.toList()

    /** Il brano di questo momento, oppure null se la coda è vuota. */
    fun corrente(): Libreria.Voce? = voci.getOrNull(posizioneReale())

    /** La posizione corrente. */
    fun posizione(): Int = indice

    // ---------------------------------------------------------------------------------------------
    // Comandi
    // ---------------------------------------------------------------------------------------------

    /** Sostituisce il contenuto della coda. [partiDa] dice da quale voce partire. */
    fun imposta(nuove: List<Libreria.Voce>, partiDa: Int = 0) {
        voci.clear()
        voci.addAll(nuove)
        // The upper bound is at least 0, so an empty list gives index 0 instead of failing with an
        // inverted range; e.g. 3 items with partiDa 7 gives 2.
        indice = partiDa.coerceIn(0, (voci.size - 1).coerceAtLeast(0))
        rifaiOrdine()
    }

    /** Aggiunge in coda alla lista. */
    fun aggiungi(v: Libreria.Voce) { indice = posizioneReale(); voci.add(v); rifaiOrdine() }

    /**
     * Toglie una voce dalla coda se si trova lì. Se stava prima della posizione corrente, la
     * posizione arretra di uno.
     */
    fun togli(id: String) {
        // Only the first voce with this id is removed, even if duplicates exist.
        val u = voci.indexOfFirst { it.id == id }
        if (u < 0) return
        // From here to rifaiOrdine the index is a position in the list, also in shuffle mode.
        indice = posizioneReale()
        voci.removeAt(u)
        // Keeps the index on the same track: removing item 1 while at 3 moves the index to 2.
        if (u < indice) indice--
        if (indice >= voci.size) indice = 0
        rifaiOrdine()
    }

    /**
     * Sposta una voce da [da] ad [a], tenendo la posizione sul brano che vi si trovava.
     */
    fun sposta(da: Int, a: Int) {
        // Out-of-range positions and no-op moves are ignored, and ordine is left unchanged.
        if (da !in voci.indices || a !in voci.indices || da == a) return
        indice = posizioneReale()
        // Captured before the move so the index can follow this track to its new slot.
        val attuale = voci.getOrNull(indice)
        val voce = voci.removeAt(da)
        voci.add(a, voce)
        if (attuale != null) {
            // With duplicate ids this finds the first copy, which may not be the one that was
            // playing.
            indice = voci.indexOfFirst { it.id == attuale.id }.coerceAtLeast(0)
        }
        rifaiOrdine()
    }

    /** Svuota la coda. La posizione non conta, vi si riparte comunque dall'inizio. */
    fun svuota() { voci.clear(); indice = 0; ordine.clear() }

    // ---------------------------------------------------------------------------------------------
    // Movimento: ognuno sposta la posizione e risponde col brano di arrivo.
    // ---------------------------------------------------------------------------------------------

    /** Passa al successivo. Con una sola voce resta ferma. */
    fun avanti(): Libreria.Voce? {
        if (voci.isEmpty()) return null
        if (voci.size == 1) return voci[0]
        // Wraps around: with 4 items, index 3 becomes 0.
        indice = (indice + 1) % voci.size
        return corrente()
    }

    /** Torna al precedente. */
    fun indietro(): Libreria.Voce? {
        if (voci.isEmpty()) return null
        if (voci.size == 1) return voci[0]
        // Adding size before the modulo keeps the result non-negative: from 0 with 4 items, the
        // index becomes 3.
        indice = (indice - 1 + voci.size) % voci.size
        return corrente()
    }

    /** [i] è una posizione ricavata dalla coda nel modo attuale. */
    fun vaiA(i: Int): Libreria.Voce? {
        // An invalid position returns null and leaves the index unchanged.
        if (i !in voci.indices) return null
        indice = i
        return corrente()
    }

    /** Vero se la coda ha al più una voce. */
    fun inCerchio() = voci.size <= 1

    // In modo casuale l'indice scorre l'ordine mescolato anziché la lista.
    private fun posizioneReale(): Int =
        if (casuale && ordine.size == voci.size) ordine.getOrElse(indice) { 0 } else indice

    /**
     * Each call draws a new shuffle, so any edit to the queue in shuffle mode reshuffles the whole
     * order. The index comes in as the current track's position in the list and leaves as its
     * place in the new order, so the current track stays the same.
     */
    private fun rifaiOrdine() {
        ordine = voci.indices.toMutableList()
        if (casuale) { ordine.shuffle(); indice = ordine.indexOf(indice).coerceAtLeast(0) }
    }
}
