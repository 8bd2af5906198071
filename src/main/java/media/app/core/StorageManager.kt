/*
 * Holds the app's private SharedPreferences; init must run before any read or saveToken, or the
 * lateinit access throws.
 */
package media.app.core

import android.content.Context
import android.content.SharedPreferences

object StorageManager {
    lateinit var AppPrefs: SharedPreferences

    fun init(context: Context) {
        AppPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    fun saveToken(token: String) = AppPrefs.edit().putString("auth_token", token).apply()
}
