/*
 * Turns org.json objects into Card and Msg values and formats timestamps, priority codes and birth
 * dates for display. The parsers read fields with opt getters, so a missing key becomes an empty
 * string or zero instead of throwing. Only lat, lon and dept come back as null. clockOf and
 * priorityLabel return an empty string for input they can't handle.
 */
package ro.prirotra.dept

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One formatter, in the device's default locale, is shared by every clockOf call.
 */
private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Valoare double doar dacă există, e non-null și nu e NaN în JSON. */
private fun JSONObject.doubleOrNull(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key).takeIf { !it.isNaN() }

/** String curat: doar dacă e prezent și NON-blank. */
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key).takeIf { it.isNotBlank() }

fun JSONObject.toCard(): Card {
    // Blank profile values are dropped, so a key mapped to "" never reaches the card.
    val prof = mutableMapOf<String, String>()
    optJSONObject("profile")?.let { p ->
        for (k in p.keys()) p.optString(k).takeIf { it.isNotBlank() }?.let { prof[k] = it }
    }
    val etas = mutableMapOf<String, Eta>()
    // Only object-valued entries become Eta. The label falls back to the key, so
    // {"a":{"minutes":7}} gives Eta(7, "", "a").
    optJSONObject("eta")?.let { e ->
        for (k in e.keys()) e.optJSONObject(k)?.let { v ->
            etas[k] = Eta(v.optInt("minutes"), v.optString("by"), v.optString("label", k))
        }
    }
    val deps = mutableListOf<String>()
    // Array order and duplicates are kept.
    optJSONArray("departments")?.let { a -> for (i in 0 until a.length()) deps.add(a.optString(i)) }
    // Drone text appears only when plan.ok is true. For payload kit, eta_min 4 and distance_km 2.5
    // it reads "Dronă trimisă (kit), ~4 min, 2.5 km"; otherwise it is "".
    val drone = optJSONObject("drone")?.let { d ->
        d.optJSONObject("plan")?.takeIf { it.optBoolean("ok") }?.let { p ->
            "Dronă trimisă (${d.optString("payload")}), ~${p.optInt("eta_min")} min, " +
                "${p.optDouble("distance_km")} km"
        } ?: ""
    } ?: ""
    // The arguments are positional, so their order must match Card's constructor.
    return Card(
        optString("sos_id"), optString("username"), optString("status"),
        doubleOrNull("lat"), doubleOrNull("lon"), optLong("created_at"),
        prof, optString("summary"), optString("priority"), optLong("alerted_at"),
        deps, etas, drone, optString("last_message"), optInt("message_count")
    )
}

fun JSONObject.toMsg() = Msg(
    optLong("id"), optString("sender_kind"), optString("sender_name"),
    optString("text"), optLong("created_at"), stringOrNull("dept")
)

/**
 * Entries that aren't objects are skipped, so the list can be shorter than the array.
 */
fun JSONArray.toMsgs(): List<Msg> =
    (0 until length()).mapNotNull { optJSONObject(it)?.toMsg() }

/**
 * A zero or negative timestamp gives "" rather than a 1970 clock time.
 */
fun clockOf(ms: Long) = if (ms <= 0) "" else clock.format(Date(ms))

fun priorityLabel(p: String) = when (p) {
    "critica" -> "CRITICĂ"; "inalta" -> "Înaltă"; "medie" -> "Medie"; "scazuta" -> "Scăzută"; else -> ""
}

/** Vârsta din data nașterii (yyyy-MM-dd, dd.MM.yyyy, dd/MM/yyyy sau dd-MM-yyyy). */
fun ageOf(dob: String?): Int? {
    if (dob.isNullOrBlank()) return null
    for (fmt in listOf("yyyy-MM-dd", "dd.MM.yyyy", "dd/MM/yyyy", "dd-MM-yyyy")) {
        try {
            // Non-lenient parsing rejects impossible dates. A format that doesn't match throws,
            // and the catch moves on to the next one.
            val d = SimpleDateFormat(fmt, Locale.US).apply { isLenient = false }.parse(dob) ?: continue
            val b = Calendar.getInstance().apply { time = d }
            val n = Calendar.getInstance()
            var age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR)
            // The age is the year difference, less one while this year's month and day are still
            // before the birth month and day.
            if (n.get(Calendar.MONTH) * 100 + n.get(Calendar.DAY_OF_MONTH) <
                b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH)) age--
            return age
        } catch (_: Exception) {}
    }
    // Reached only when no format parses.
    return null
}
