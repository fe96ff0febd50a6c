package ro.prirotra.dept

import android.content.Context
import android.content.SharedPreferences

/** The logged-in session, kept in shared preferences. */
object Session {
    private lateinit var prefs: SharedPreferences

    /**
     * Only the first call has any effect, and it keeps the application context rather than the
     * passed one.
     */
    fun init(context: Context) {
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext
                .getSharedPreferences("session", Context.MODE_PRIVATE)
        }
    }

    /** Server address; a blank stored value falls back to the default. */
    var server: String
        get() = prefs.getString("server", "https://call.hub.example")
            ?.takeIf { it.isNotBlank() } ?: "https://call.hub.example"
        set(value) = prefs.edit().putString(
            "server", value.trim().trimEnd('/'),
        ).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value).apply()

    var name: String
        get() = prefs.getString("name", "") ?: ""
        set(value) = prefs.edit().putString("name", value).apply()

    var department: String
        get() = prefs.getString("department", "") ?: ""
        set(value) = prefs.edit().putString("department", value).apply()

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) = prefs.edit().putString("username", value).apply()

    /**
     * A token of only spaces also counts as logged out.
     */
    val loggedIn: Boolean get() = token.isNotBlank()

    /**
     * The server key is left alone, so the address survives logout.
     */
    fun clear() {
        prefs.edit().remove("token").remove("name").remove("department")
            .remove("username").apply()
    }
}
