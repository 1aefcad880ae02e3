// Stand-in di androidx.core (ContextCompat), che i registri qui non servono: solo quel che l'app chiama.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
