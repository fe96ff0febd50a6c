/*
 * One alert's chat: a header with the person, priority, status, ETAs and drone, and a button to
 * the person's profile; the messages in order over the wallpaper, this team's on the right, the
 * person's and other departments' on the left, notices centred; a row of ETA choices and the
 * input row. The list follows the newest message.
 */
package ro.prirotra.dept

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The screen keeps only the draft text and the scroll position. Messages, the card, the sending
 * flag and every action come from the caller, so a sent message or a chosen ETA shows only once
 * the caller passes in new ChatData.
 */
@Composable
fun ChatScreen(
    c: ChatData, sending: Boolean, onBack: () -> Unit, onViewPerson: () -> Unit,
    onSend: (String) -> Unit, onSetEta: (Int) -> Unit,
) {
    val p = pal()
    val card = c.card
    // rememberSaveable keeps the draft across configuration changes. Because the draft belongs to
    // this composition, leaving the chat discards it.
    var text by rememberSaveable { mutableStateOf("") }
    val list = rememberLazyListState()
    // The effect is keyed on the message count, not on the list. It therefore scrolls on first
    // show and whenever a message is added or removed, but not when a message changes in place.
    // With 5 messages it scrolls to index 4, and the guard avoids asking for index -1 when the
    // chat is empty.
    LaunchedEffect(c.messages.size) { if (c.messages.isNotEmpty()) list.scrollToItem(c.messages.size - 1) }
    Column(Modifier.fillMaxSize().background(p.page).navigationBarsPadding().imePadding()) {
        Bar(onBack) {
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(card.username, style = wa(17f, 600, p.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PriorityChip(card.priority)
                    Text(card.status, style = wa(13f, 400, p.muted))
                }
                EtaAndDrone(card)
            }
            IconButton(onViewPerson) { Icon(Icons.Default.Person, "Fișa persoanei", tint = p.ink) }
        }
        // This is the same list state the effect above scrolls, which is how the list follows the
        // newest message.
        LazyColumn(Modifier.fillMaxWidth().weight(1f).wallpaper(), list, PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(c.messages) { Bubble(it) }
        }
        Column(Modifier.fillMaxWidth().background(p.input).padding(horizontal = 8.dp, vertical = 4.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Sosire estimată:", style = wa(12f, 500, p.muted))
                // This team's own ETA is looked up under Session.department, for example "SMURD".
                // When the team has set none, the value is null and no chip is highlighted.
                val set = card.eta[Session.department]?.minutes
                // The choices are fixed at 5, 10, 15 and 30. A stored value outside them, such as
                // 20, leaves every chip plain. A tap only reports the minutes, so the highlight
                // moves once the caller supplies a card with the new ETA.
                for (m in listOf(5, 10, 15, 30)) Text("$m min", Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (set == m) Prirotra.Green else p.page).clickable(role = Role.Button) { onSetEta(m) }
                    .padding(horizontal = 9.dp, vertical = 5.dp), style = wa(13f, 600, if (set == m) Color.White else Prirotra.Green))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // maxLines = 4 lets the field grow to four lines, after which it scrolls inside
                // itself.
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Scrie un mesaj…") },
                    shape = RoundedCornerShape(24.dp), maxLines = 4)
                // The tap passes whatever the field holds, including blank text, and clears the
                // draft immediately without waiting for the send to finish. This code does no
                // filtering of its own. The button is disabled while sending, which also blocks a
                // second tap.
                IconButton({ onSend(text); text = "" }, enabled = !sending) {
                    if (sending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.AutoMirrored.Filled.Send, "Trimite", tint = Prirotra.Green)
                }
            }
        }
    }
}

/** A notice centred; otherwise a bubble, this department's on the right in mine, the rest on the left in theirs. */
@Composable
private fun Bubble(m: Msg) {
    val p = pal()
    // A "system" message returns early, so it is drawn without a sender line or time.
    if (m.kind == "system") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(m.text, Modifier.background(p.noticeBg, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                style = wa(13f, 400, p.noticeText), textAlign = TextAlign.Center)
        }
        return
    }
    // A message is "mine" only when its kind is "dept" and its department equals this session's
    // department. Other departments' messages and the person's own messages go on the left.
    val mine = m.kind == "dept" && m.dept == Session.department
    // Only other departments' senders get their department appended, as "sender · ISU". When dept
    // is null or blank, the sender is shown alone.
    val who = if (m.kind == "dept" && !mine && !m.dept.isNullOrBlank()) "${m.sender} · ${m.dept}" else m.sender
    // Own names are green in the light palette and muted in the dark one. The person's ("user")
    // name is red, and everyone else's is muted.
    val whoColor = if (mine) (if (p.dark) p.muted else Prirotra.Green) else if (m.kind == "user") Prirotra.Red else p.muted
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Bubbles are capped at 300dp wide, so long text wraps instead of spanning the screen.
        Column(Modifier.widthIn(max = 300.dp).background(if (mine) p.mine else p.theirs, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(who, style = wa(13f, 600, whoColor))
            Text(m.text, style = wa(15f, 400, p.ink))
            Text(clockOf(m.at), Modifier.align(Alignment.End), style = wa(11f, 400, p.muted))
        }
    }
}
