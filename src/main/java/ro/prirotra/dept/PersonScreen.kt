/*
 * The person's profile as the alert card carries it: name, priority, age from the birth date,
 * every profile entry as label and value, the last known location and the summary. Back returns
 * to the chat.
 */
package ro.prirotra.dept

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Everything shown comes from the card the caller passes in. The screen holds no state apart from
 * its scroll position.
 */
@Composable
fun PersonScreen(card: Card, onBack: () -> Unit) {
    val p = pal()
    Column(Modifier.fillMaxSize().background(p.page)) {
        Bar(onBack) { Text("Fișa persoanei", Modifier.padding(start = 4.dp), style = wa(18f, 600, p.ink)) }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(card.username, style = wa(22f, 700, p.ink))
            PriorityChip(card.priority)
            // The birth date is read by its profile key and passed to ageOf. No age line is drawn
            // when ageOf gives null.
            ageOf(card.profile["Data nașterii"])?.let { Text("Vârstă: $it ani", style = wa(16f, 600, p.ink)) }
            // An empty profile map drops the whole box. Otherwise the entries appear in the map's
            // iteration order, with the birth date listed again as an ordinary entry.
            if (card.profile.isNotEmpty()) Column(Modifier.fillMaxWidth().background(p.header, RoundedCornerShape(10.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((k, v) in card.profile) Column {
                    Text(k, style = wa(13f, 500, p.muted))
                    Text(v, style = wa(16f, 400, p.ink))
                }
            }
            // Both coordinates must be present for the location line to show. ChatPersonTest
            // relies on its absence for ion.marin.
            if (card.lat != null && card.lon != null) Text("Locație: ${card.lat}, ${card.lon}", style = wa(15f, 400, p.ink))
            if (card.summary.isNotBlank()) {
                Text("Rezumat", style = wa(13f, 500, p.muted))
                Text(card.summary, style = wa(15f, 400, p.ink))
            }
        }
    }
}
