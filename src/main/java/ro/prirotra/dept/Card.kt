package ro.prirotra.dept

// ---- alerte ----
data class Card(
    val sosId: String, val username: String, val status: String,
    val lat: Double?, val lon: Double?, val createdAt: Long,
    val profile: Map<String, String>, val summary: String,
    val priority: String, val alertedAt: Long, val departments: List<String>,
    val eta: Map<String, Eta>, val droneText: String,
    val lastMessage: String, val messageCount: Int
)
