/*
 * Strings kept in the private "definicoes" preferences; save applies asynchronously, but later
 * reads see the value at once.
 */
package definicoes

import android.content.Context

class SharedPreference(context: Context) {
    private val preferencias = context.getSharedPreferences("definicoes", Context.MODE_PRIVATE)

    fun getValueString(key: String): String? {
        return preferencias.getString(key, null)
    }

    fun save(key: String, value: String) {
        preferencias.edit().putString(key, value).apply()
    }
}
