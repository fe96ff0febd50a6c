package ro.prirotra.dept

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Bus simplu de evenimente. */
object Bus {
    /** Evenimentele JSON brute */
    val events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 128)
    /** true cât conexiunea e activă */
    val connected = MutableStateFlow(false)
    /** true când sesiunea a fost pierdută */
    val sessionLost = MutableStateFlow(false)
}
