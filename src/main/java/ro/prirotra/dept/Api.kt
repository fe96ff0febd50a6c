/*
 * Wraps the department server's JSON API. Every request goes through call, which builds an OkHttp
 * request against Session.server, adds the bearer token unless auth is false, and turns every
 * failure into ApiException. login has to run first, because it sets Session.server and stores the
 * token that later calls send. The suspend wrappers run the blocking call on Dispatchers.IO and
 * read fields from the returned object.
 */
package ro.prirotra.dept

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The server address login falls back to when none is given. */
const val DEFAULT_SERVER = "https://api.dept.example"

object Api {
    /**
     * One shared client: a connection taking over 10 seconds, or a read stalling 20 seconds, fails
     * and surfaces as the connection ApiException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    // Apel sincron (rulat pe IO). Aruncă doar ApiException (mesaj pregătit pentru om).
    fun call(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject {
        return try {
            val reqB = Request.Builder().url(Session.server + path)
            if (auth) reqB.header("Authorization", "Bearer ${Session.token}")
            when (method) {
                "GET" -> reqB.get()
                else -> reqB.method(method, (body ?: JSONObject()).toString().toRequestBody(json))
            }
            http.newCall(reqB.build()).execute().use { r ->
                val txt = r.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the status check below
                // still runs.
                val obj = runCatching { JSONObject(txt) }.getOrDefault(JSONObject())
                // The server's detail text is preferred; otherwise a 404 gives "Eroare 404" with
                // code 404.
                if (!r.isSuccessful) throw ApiException(obj.optString("detail", "Eroare ${r.code}"), r.code)
                obj
            }
        } catch (e: ApiException) {
            // Rethrown unchanged so the catch below, which reports code 0 for failures with no
            // HTTP status, doesn't replace the server's message.
            throw e
        } catch (e: Exception) {
            throw ApiException("Nu mă pot conecta la server. Verifică internetul.", 0)
        }
    }

    suspend fun login(server: String, user: String, password: String) = withContext(Dispatchers.IO) {
        // A blank server falls back to DEFAULT_SERVER; it is set before call because call builds
        // its URL from Session.server.
        Session.server = server.ifBlank { DEFAULT_SERVER }
        val r = call(
            "POST", "/api/dept/login",
            JSONObject().put("username", user).put("password", password), auth = false
        )
        // getString throws if the response lacks token, and that exception is not wrapped in
        // ApiException.
        Session.token = r.getString("token")
        Session.name = r.optString("name")
        Session.department = r.optString("department")
        Session.username = r.optString("username")
    }

    suspend fun alerts(): List<Card> = withContext(Dispatchers.IO) {
        // A missing alerts array yields an empty list; entries that aren't objects are skipped.
        val arr = call("GET", "/api/dept/alerts").optJSONArray("alerts") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toCard() }
    }

    suspend fun chat(sosId: String): Pair<Card, List<Msg>> = withContext(Dispatchers.IO) {
        val r = call("GET", "/api/dept/chats/$sosId")
        val card = r.getJSONObject("chat").toCard()
        val msgs = r.optJSONArray("messages")?.toMsgs() ?: emptyList()
        card to msgs
    }

    suspend fun send(sosId: String, text: String) = withContext(Dispatchers.IO) {
        call("POST", "/api/dept/chats/$sosId/message", JSONObject().put("text", text))
        Unit
    }

    suspend fun setEta(sosId: String, minutes: Int) = withContext(Dispatchers.IO) {
        call("POST", "/api/dept/chats/$sosId/eta", JSONObject().put("minutes", minutes))
        Unit
    }
}
