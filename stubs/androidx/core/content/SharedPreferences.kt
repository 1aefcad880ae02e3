// Stand-in di androidx.core (l'estensione SharedPreferences.edit { }), che i registri qui non servono.
package androidx.core.content

import android.content.SharedPreferences

/**
 * No commit flag here: always apply, the library's default.
 */
inline fun SharedPreferences.edit(azione: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.azione()
    editor.apply()
}
