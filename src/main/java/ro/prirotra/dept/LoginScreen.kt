/*
 * The login form: server address (prefilled from Session.server), user and hidden password. The
 * single button hands the three values to onLogin and stays disabled while busy. A non-blank
 * error shows in red under it.
 */
package ro.prirotra.dept

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The form holds its own field state and reports the three values only when the button is tapped.
 * It does no validation, so blank fields are passed to onLogin as they are. busy and error come
 * from the caller.
 */
@Composable
fun LoginScreen(busy: Boolean, error: String, onLogin: (server: String, user: String, password: String) -> Unit) {
    val p = pal()
    // The server field starts from Session.server on first composition, so an address kept in
    // Session after logout reappears here. LoginAlertsTest relies on this.
    var server by rememberSaveable { mutableStateOf(Session.server) }
    // User and password start empty each time the screen is newly composed. rememberSaveable keeps
    // what was typed across configuration changes.
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    // System-bar and keyboard insets plus vertical scrolling keep the button and the error line
    // reachable when the soft keyboard covers the lower part of the form.
    Column(
        Modifier.fillMaxSize().background(p.page).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text("PRIROTRA Echipe", style = wa(28f, 700, Prirotra.Green))
        Text("Autentificare pentru echipele de intervenție", style = wa(15f, 400, p.muted))
        Spacer(Modifier.height(8.dp))
        // The Uri keyboard type only changes the soft keyboard. The typed address goes to onLogin
        // unchanged.
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Adresa serverului") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Utilizator") },
            singleLine = true)
        // PasswordVisualTransformation masks only what is drawn, so pass still holds the plain
        // text handed to onLogin.
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Parolă") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Disabling the button while busy stops a second login from starting before the first
        // answers. A spinner replaces the label during that time.
        Button({ onLogin(server, user, pass) }, Modifier.fillMaxWidth().height(48.dp), enabled = !busy) {
            if (busy) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Se conectează…", style = wa(16f, 600))
            } else Text("Autentificare", style = wa(16f, 600))
        }
        // The line appears only for non-blank text, so the caller hides it by passing an empty
        // string.
        if (error.isNotBlank()) Text(error, style = wa(14f, 500, Prirotra.Red))
    }
}
