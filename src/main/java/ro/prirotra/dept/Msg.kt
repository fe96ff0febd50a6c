package ro.prirotra.dept

/** A chat message. */
data class Msg(
    val id: Long,
    val kind: String,
    val sender: String,
    val text: String,
    val at: Long,
    /** The department the message belongs to, if any. */
    val dept: String?,
)
