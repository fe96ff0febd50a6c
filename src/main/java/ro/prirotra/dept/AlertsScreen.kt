/*
 * The alert list: a header with the team's name, department and live-link state plus refresh,
 * battery and logout actions; the error line with its dismiss button; one tappable entry per card
 * (person, priority, summary, time, departments, ETAs, drone, last message). Also holds the small
 * pieces the chat and person screens share: the header bar, the priority chip and the ETA and
 * drone lines.
 */
package ro.prirotra.dept

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Red for critical, amber for high, green for the rest. */
fun prioColor(p: String) = when (p) { "critica" -> Prirotra.Red; "inalta" -> Prirotra.Amber; else -> Prirotra.Green }

/** "SMURD: 12 min · ISU: 20 min"; the key stands in for a blank label. */
fun etaText(c: Card) = c.eta.entries.joinToString(" · ") { (k, e) -> "${e.label.ifBlank { k }}: ${e.minutes} min" }

/** The card's ETAs and its drone line, each only when it has any; the list entry and the chat header show both. */
@Composable
fun EtaAndDrone(c: Card) {
    etaText(c).ifBlank { null }?.let { Text("Sosire: $it", style = wa(13f, 600, Prirotra.Green)) }
    if (c.droneText.isNotBlank()) Text(c.droneText, style = wa(13f, 500, pal().ink))
}

/** The priority label on its colour; nothing for an unknown priority. */
@Composable
fun PriorityChip(priority: String) {
    val label = priorityLabel(priority)
    if (label.isNotBlank()) Text(label, Modifier.background(prioColor(priority), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        style = wa(12f, 700, Color.White))
}

/** Header row in pal().header, reaching under the status bar; a back arrow first when onBack is given. */
@Composable
fun Bar(onBack: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    val p = pal()
    Column(Modifier.fillMaxWidth().background(p.header).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi", tint = p.ink) }
            content()
        }
        HorizontalDivider(color = p.line)
    }
}

@Composable
fun AlertsScreen(
    alerts: List<Card>, connected: Boolean, error: String, onOpen: (String) -> Unit, onRefresh: () -> Unit,
    onLogout: () -> Unit, onBatteryHelp: () -> Unit, onDismissError: () -> Unit,
) {
    val p = pal()
    val link = if (connected) Prirotra.Green else Prirotra.Red
    Column(Modifier.fillMaxSize().background(p.page).navigationBarsPadding()) {
        Bar {
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(Session.name.ifBlank { "PRIROTRA Echipe" }, style = wa(17f, 600, p.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Session.department, Modifier.padding(end = 8.dp), style = wa(13f, 500, p.muted))
                    Box(Modifier.size(8.dp).background(link, CircleShape))
                    Text(if (connected) "Conectat" else "Deconectat", Modifier.padding(start = 4.dp), style = wa(13f, 500, link))
                }
            }
            IconButton(onRefresh) { Icon(Icons.Default.Refresh, "Reîncarcă", tint = p.ink) }
            IconButton(onBatteryHelp) { Icon(Icons.Default.Settings, "Baterie", tint = p.ink) }
            IconButton(onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Ieșire", tint = p.ink) }
        }
        if (error.isNotBlank()) Row(Modifier.fillMaxWidth().background(Prirotra.Red.copy(alpha = 0.12f)).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(error, Modifier.weight(1f).padding(vertical = 8.dp), style = wa(14f, 500, Prirotra.Red))
            TextButton(onDismissError) { Text("OK", style = wa(14f, 700, Prirotra.Red)) }
        }
        if (alerts.isEmpty()) Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Text("Nicio alertă activă.", style = wa(16f, 400, p.muted))
        } else LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(alerts) { AlertEntry(it, onOpen); HorizontalDivider(color = p.line) }
        }
    }
}

@Composable
private fun AlertEntry(c: Card, onOpen: (String) -> Unit) {
    val p = pal()
    Column(Modifier.fillMaxWidth().clickable { onOpen(c.sosId) }.background(p.header).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.username, Modifier.weight(1f).padding(end = 8.dp), style = wa(17f, 600, p.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            PriorityChip(c.priority)
            Text(clockOf(c.alertedAt), Modifier.padding(start = 8.dp), style = wa(12f, 400, p.muted))
        }
        if (c.summary.isNotBlank()) Text(c.summary, style = wa(14f, 400, p.ink))
        if (c.departments.isNotEmpty()) Text("Departamente: " + c.departments.joinToString(", "), style = wa(13f, 400, p.muted))
        EtaAndDrone(c)
        if (c.messageCount > 0 || c.lastMessage.isNotBlank()) Text("${c.messageCount} mesaje · ${c.lastMessage}",
            style = wa(13f, 400, p.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
