/*
 * Stand-in for the department server, which can't be had here: a MockWebServer serving the JSON
 * API under /api/dept and the live WebSocket /ws/dept from in-memory state loaded from dept.json.
 * Tests play the other side (the person in danger, the dispatcher) through newSos, personSays,
 * deleteMessage, cancel, revoke and dropLinks; each pushes its event to the departments concerned.
 */
package ro.prirotra.stub

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class DeptServer(data: File = File("stubs/dept.json")) : java.io.Closeable {
    private class Sos(val chat: JSONObject, val msgs: MutableList<JSONObject> = mutableListOf()) {
        var cancelled = false
        val id: String get() = chat.getString("sos_id")
        val deps get() = chat.getJSONArray("departments").let { a -> (0 until a.length()).map { a.getString(it) } }
    }

    /** One WebSocket; actions wait until the server side is open (the client may see it first). */
    private inner class Link(val acct: JSONObject?) : WebSocketListener() {
        private var ws: WebSocket? = null
        private val todo = mutableListOf<(WebSocket) -> Unit>()
        val user get() = acct?.optString("username")
        val dept get() = acct?.optString("department")
        @Synchronized fun run(f: (WebSocket) -> Unit) { ws?.let(f) ?: todo.add(f) }
        @Synchronized override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket; todo.forEach { it(webSocket) }; todo.clear()
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            links.remove(this); webSocket.close(1000, null)   // răspunde la închiderea clientului
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { links.remove(this) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { links.remove(this) }
        fun end(code: Int, reason: String) { links.remove(this); run { it.close(code, reason) } }
    }

    private val lock = Any()
    private val server = MockWebServer()
    private val accounts = mutableListOf<JSONObject>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val sos = linkedMapOf<String, Sos>()
    private val links: MutableSet<Link> = ConcurrentHashMap.newKeySet()
    private var nextSos = 1
    private var nextMsg = 1L

    init {
        val root = JSONObject(data.readText(Charsets.UTF_8))
        root.getJSONArray("accounts").let { a -> for (i in 0 until a.length()) accounts.add(a.getJSONObject(i)) }
        val alerts = root.getJSONArray("alerts")
        for (i in 0 until alerts.length()) {
            val j = alerts.getJSONObject(i)
            val msgs = j.remove("messages") as JSONArray?
            val s = add(j, j.remove("minutes_ago")?.toString()?.toLong() ?: 0)
            for (k in 0 until (msgs?.length() ?: 0)) {
                val m = msgs!!.getJSONObject(k)
                val ago = m.remove("minutes_ago")?.toString()?.toLong() ?: 0
                s.msgs.add(m.put("id", nextMsg++).put("created_at", System.currentTimeMillis() - ago * 60_000))
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try {
                synchronized(lock) { route(request) }
            } catch (e: Exception) { err(400, "Cerere invalidă.") }
        }
    }

    fun start(): DeptServer = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }
    val url: String get() = "http://127.0.0.1:${server.port}"
    /** Requests received so far, WebSocket upgrades included. */
    val requests: Int get() = server.requestCount

    fun chat(sosId: String): JSONObject = synchronized(lock) { json(sos.getValue(sosId)) }
    fun messages(sosId: String): List<JSONObject> = synchronized(lock) { sos.getValue(sosId).msgs.map { JSONObject(it.toString()) } }

    fun newSos(
        username: String, summary: String, priority: String, departments: List<String>,
        profile: Map<String, String> = emptyMap(), lat: Double? = null, lon: Double? = null,
    ): String = synchronized(lock) {
        val s = add(JSONObject().put("username", username).put("summary", summary).put("priority", priority)
            .put("departments", JSONArray(departments)).put("profile", JSONObject(profile))
            .putOpt("lat", lat).putOpt("lon", lon), 0)
        emit(s, JSONObject().put("type", "alert").put("chat", json(s)))
        s.id
    }

    fun personSays(sosId: String, text: String): Long = synchronized(lock) {
        val s = sos.getValue(sosId)
        val who = s.chat.optJSONObject("profile")?.optString("Nume").orEmpty().ifBlank { s.chat.optString("username") }
        post(s, msg("user", who, text, null)).getLong("id")
    }

    fun deleteMessage(sosId: String, id: Long) = synchronized(lock) {
        val s = sos.getValue(sosId)
        s.msgs.removeAll { it.getLong("id") == id }
        emit(s, JSONObject().put("type", "message_deleted").put("sos_id", sosId).put("message_id", id))
    }

    fun cancel(sosId: String) = synchronized(lock) {
        val s = sos.getValue(sosId)
        s.cancelled = true
        emit(s, JSONObject().put("type", "alert_cancelled").put("sos_id", sosId))
    }

    fun revoke(username: String) = synchronized(lock) {
        tokens.values.removeAll { it.optString("username") == username }
        links.filter { it.user == username }.forEach { it.end(4401, "Sesiune invalidă") }
    }

    fun dropLinks() = links.forEach { it.end(1001, "Serverul se oprește") }

    fun send(department: String, event: JSONObject) {
        val t = event.toString()
        links.filter { it.dept == department }.forEach { l -> l.run { it.send(t) } }
    }

    override fun close() { dropLinks(); server.shutdown() }

    // ---- interior ----

    private fun add(j: JSONObject, minutesAgo: Long): Sos {
        val at = System.currentTimeMillis() - minutesAgo * 60_000
        j.put("sos_id", "sos-${nextSos++}").put("status", "activ").put("created_at", at).put("alerted_at", at)
        if (!j.has("eta")) j.put("eta", JSONObject())
        if (!j.has("profile")) j.put("profile", JSONObject())
        return Sos(j).also { sos[it.id] = it }
    }

    private fun json(s: Sos) = JSONObject(s.chat.toString())
        .put("last_message", s.msgs.lastOrNull()?.optString("text") ?: "").put("message_count", s.msgs.size)

    private fun msg(kind: String, name: String, text: String, dept: String?) = JSONObject()
        .put("id", nextMsg++).put("sender_kind", kind).put("sender_name", name).put("text", text)
        .put("created_at", System.currentTimeMillis()).putOpt("dept", dept)

    private fun post(s: Sos, m: JSONObject): JSONObject {
        s.msgs.add(m)
        emit(s, JSONObject().put("type", "message").put("sos_id", s.id).put("message", m))
        return m
    }

    private fun emit(s: Sos, event: JSONObject) = s.deps.forEach { send(it, event) }

    private fun ok(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun err(code: Int, detail: String) = ok(JSONObject().put("detail", detail)).setResponseCode(code)

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val p = u.pathSegments
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (p == listOf("api", "dept", "login")) {
            val a = accounts.firstOrNull {
                it.optString("username") == body.optString("username") && it.optString("password") == body.optString("password")
            } ?: return err(401, "Utilizator sau parolă greșită.")
            val token = UUID.randomUUID().toString().also { tokens[it] = a }
            return ok(JSONObject().put("token", token).put("name", a.optString("name"))
                .put("department", a.optString("department")).put("username", a.optString("username")))
        }
        if (p == listOf("ws", "dept")) {
            val l = Link(tokens[u.queryParameter("token")])
            if (l.acct == null) l.run { it.close(4401, "Sesiune invalidă") } else links.add(l)
            return MockResponse().withWebSocketUpgrade(l)
        }
        val acct = tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return err(401, "Sesiune invalidă.")
        val dep = acct.optString("department")
        val mine = sos.values.filter { !it.cancelled && dep in it.deps }
        if (r.method == "GET" && p == listOf("api", "dept", "alerts"))
            return ok(JSONObject().put("alerts", JSONArray(mine.sortedByDescending { it.chat.optLong("alerted_at") }.map(::json))))
        if (p.size !in 4..5 || p.subList(0, 3) != listOf("api", "dept", "chats")) return err(404, "Nu există.")
        val s = mine.firstOrNull { it.id == p[3] } ?: return err(404, "Alerta nu există.")
        return when ("${r.method} ${p.getOrNull(4)}") {
            "GET null" -> ok(JSONObject().put("chat", json(s)).put("messages", JSONArray(s.msgs)))
            "POST message" -> {
                val t = body.optString("text").trim()
                if (t.isEmpty()) err(400, "Mesajul e gol.")
                else ok(JSONObject().put("message", post(s, msg("dept", acct.optString("name"), t, dep))))
            }
            "POST eta" -> {
                val m = body.optInt("minutes", -1)
                if (m !in 0..1440) return err(400, "Timp estimat invalid.")
                s.chat.getJSONObject("eta").put(dep, JSONObject().put("minutes", m).put("by", acct.optString("name")).put("label", dep))
                post(s, msg("system", "Sistem", "$dep: sosire estimată în $m min", null))
                emit(s, JSONObject().put("type", "chat_updated").put("chat", json(s)))
                ok(JSONObject().put("chat", json(s)))
            }
            else -> err(405, "Metodă nepermisă.")
        }
    }
}
