/*
 * Keeps the app's screen state in StateFlows that the UI reads, and runs every user action as a
 * coroutine on viewModelScope that calls Api and writes the result back. Two collectors started in
 * init keep that state in step with the server. One applies live events from Bus.events to the
 * alert list and the open chat. The other resets to the login screen when Bus.sessionLost turns
 * true. The alert list and the open chat are both matched by sosId. Api failures (ApiException)
 * become a message in error instead of being thrown.
 */
package ro.prirotra.dept

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * ViewModel al aplicaţiei: starea autentificării, lista alertelor, chat-ul,
 * toate apelurile API (corutine) şi consumarea evenimentelor în timp real.
 */
class AppVm : ViewModel() {

    /**
     * Starts from Session.loggedIn, so an existing session skips the login screen, and init then
     * loads alerts for that case.
     */
    private val _loggedIn = MutableStateFlow(Session.loggedIn)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _alerts = MutableStateFlow<List<Card>>(emptyList())
    val alerts: StateFlow<List<Card>> = _alerts.asStateFlow()

    /**
     * Null means no chat is open; send and setEta do nothing in that state, since they take the
     * target sosId from this value.
     */
    private val _chat = MutableStateFlow<ChatData?>(null)
    val chat: StateFlow<ChatData?> = _chat.asStateFlow()

    private val _person = MutableStateFlow(false)       // modal fişă persoană
    val person: StateFlow<Boolean> = _person.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * An empty string means there is no error to show; clearError restores that state.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    init {
        // evenimentele live (alerte, mesaje, reconectare)
        viewModelScope.launch {
            Bus.events.collect { onEvent(it) }
        }
        // sesiune expirată → întoarce pe ecranul de autentificare cu un mesaj clar
        viewModelScope.launch {
            Bus.sessionLost.collect { lost ->
                if (lost) {
                    _loggedIn.value = false
                    _chat.value = null
                    _error.value = "Sesiunea a expirat. Autentifică-te din nou."
                    // Resetting the flag lets a later expiry fire again, because a StateFlow does
                    // not re-emit a value equal to its current one.
                    Bus.sessionLost.value = false
                }
            }
        }
        if (Session.loggedIn) refresh()
    }

    fun clearError() { _error.value = "" }

    /**
     * onDone runs before refresh, so the caller can move on while alerts load. refresh launches
     * its own coroutine, so busy clears without waiting for the list.
     */
    fun login(server: String, user: String, password: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true; _error.value = ""
            try {
                Api.login(server, user.trim(), password)
                _loggedIn.value = true
                onDone()
                refresh()
            } catch (e: ApiException) {
                _error.value = e.message ?: "Eroare"
            } finally {
                _busy.value = false
            }
        }
    }

    fun logout() {
        // Session is cleared first so that init and the reconnected event no longer trigger
        // refresh for this session.
        Session.clear()
        _loggedIn.value = false
        _alerts.value = emptyList()
        _chat.value = null
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                _alerts.value = Api.alerts()
                // dacă un chat e deschis, re-ia-l
                _chat.value?.let { open(it.card.sosId) }
            } catch (e: ApiException) {
                // A 401 means the server rejected the session, so it logs out as well as showing
                // the message; other failures keep the current list.
                if (e.code == 401) {
                    logout(); _error.value = e.message ?: ""
                } else {
                    _error.value = e.message ?: ""
                }
            }
        }
    }

    fun open(sosId: String) {
        viewModelScope.launch {
            try {
                val (card, msgs) = Api.chat(sosId)
                _chat.value = ChatData(card, msgs)
            } catch (e: ApiException) {
                _error.value = e.message ?: ""
            }
        }
    }

    fun closeChat() { _chat.value = null; _person.value = false }
    fun showPerson(show: Boolean) { _person.value = show }

    /**
     * Returns without effect when no chat is open or the text is blank. The sent message is not
     * added here; it arrives through a live message event.
     */
    fun send(text: String) {
        val sos = _chat.value?.card?.sosId ?: return
        if (text.isBlank()) return
        viewModelScope.launch {
            _sending.value = true
            try {
                Api.send(sos, text.trim())
            } catch (e: ApiException) {
                _error.value = e.message ?: ""
            } finally {
                _sending.value = false
            }
        }
    }

    fun setEta(minutes: Int) {
        val sos = _chat.value?.card?.sosId ?: return
        viewModelScope.launch {
            try {
                Api.setEta(sos, minutes)
                // Reloading after success makes the open chat show the card as the server now
                // holds it.
                open(sos)               // reîncărcăm chat-ul
            } catch (e: ApiException) {
                _error.value = e.message ?: ""
            }
        }
    }

    // ===== evenimente live ===================================================

    private fun onEvent(e: JSONObject) {
        // optString yields an empty string for a missing type, so typeless or unknown events match
        // no branch and are ignored.
        when (e.optString("type")) {
            "alert" -> {
                // The return leaves onEvent, dropping events without a chat object.
                val c = (e.optJSONObject("chat") ?: return).toCard()
                _alerts.update { list -> upsert(list, c) }
            }
            "message" -> {
                val sos = e.optString("sos_id")
                val m = (e.optJSONObject("message") ?: return).toMsg()
                _alerts.update { list ->
                    list.map { c ->
                        if (c.sosId == sos) c.copy(lastMessage = m.text, messageCount = c.messageCount + 1) else c
                    }
                }
                // Appends only to the open chat of that sosId and only if the id is absent, so a
                // message already loaded by open is not shown twice.
                _chat.update { cd ->
                    if (cd != null && cd.card.sosId == sos && cd.messages.none { it.id == m.id })
                        cd.copy(messages = cd.messages + m)
                    else cd
                }
            }
            "message_deleted" -> {
                val id = e.optLong("message_id")
                _chat.update { cd -> cd?.copy(messages = cd.messages.filterNot { it.id == id }) }
            }
            "chat_updated" -> {
                // dacă chat-ul e în lista noastră, îl reîmprospătăm în tăcere
                val j = e.optJSONObject("chat")
                val sos = j?.optString("sos_id") ?: return
                // Only chats already in the list are refreshed, so updates to other chats never
                // add them.
                if (_alerts.value.any { it.sosId == sos }) refreshQuiet(sos)
            }
            "alert_cancelled" -> {
                // alerta a fost anulată ca alarmă falsă. Scoatem chat-ul din
                // listă şi, dacă îl avem deschis, îl închidem.
                val sos = e.optString("sos_id")
                _alerts.update { list -> list.filterNot { it.sosId == sos } }
                if (_chat.value?.card?.sosId == sos) { _chat.value = null; _person.value = false }
                _error.value = "Alerta a fost anulată: alarmă falsă."
            }
            "reconnected" -> {
                if (Session.loggedIn) refresh()     // recuperăm ce-am ratat
            }
        }
    }

    /**
     * Reloads one chat without touching busy or error. The open chat is replaced only if it still
     * has the same sosId when the response arrives.
     */
    private fun refreshQuiet(sos: String) {
        viewModelScope.launch {
            try {
                val (card, msgs) = Api.chat(sos)
                _alerts.update { list -> upsert(list, card) }
                _chat.update { cd -> if (cd != null && cd.card.sosId == sos) ChatData(card, msgs) else cd }
            } catch (_: ApiException) {
                // erorile sunt ignorate
            }
        }
    }

    /**
     * Keeps at most one card per sosId, newest alert first. For example, [A(10), B(5)] with a new
     * B(12) becomes cleaned [A(10)], then [B(12), A(10)].
     */
    private fun upsert(list: List<Card>, c: Card): List<Card> {
        val cleaned = list.filterNot { it.sosId == c.sosId }
        return (listOf(c) + cleaned).sortedByDescending { it.alertedAt }  // cea mai recentă alertă prima
    }
}
