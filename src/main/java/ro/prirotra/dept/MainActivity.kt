/*
 * Hosts the app's whole Compose UI and picks the login, alert list, chat or person view from AppVm
 * state flows and the Bus connection flag. Session and notification channels are set up before any
 * intent is handled, because handleIntent reads Session.loggedIn. After login, it asks for
 * notification permission on Android 13+ and starts the alert service. Logout stops the service
 * before the view model clears its state. An intent with "sos_id", whether at launch or later,
 * opens that alert only when a session already exists.
 */
package ro.prirotra.dept

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class MainActivity : ComponentActivity() {

    private val vm: AppVm by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before handleIntent, which reads Session.loggedIn to decide whether to open an
        // alert.
        Session.init(this)
        AlertService.createChannels(this)
        enableEdgeToEdge()
        handleIntent(intent)

        setContent {
            PrirotraTheme {
                val loggedIn by vm.loggedIn.collectAsState()
                val alerts by vm.alerts.collectAsState()
                val chat by vm.chat.collectAsState()
                val person by vm.person.collectAsState()
                val busy by vm.busy.collectAsState()
                val error by vm.error.collectAsState()
                val sending by vm.sending.collectAsState()
                val connected by Bus.connected.collectAsState()

                // Notification permission (Android 13+), then start the alert service
                val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
                // Keyed on loggedIn, so it runs again each time the flag changes. The permission
                // callback is empty, so the service starts whether or not the user grants
                // permission.
                LaunchedEffect(loggedIn) {
                    if (loggedIn) {
                        if (Build.VERSION.SDK_INT >= 33) {
                            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        AlertService.start(this@MainActivity)
                    }
                }

                when {
                    // Branch order sets priority: login always comes first, and the person view
                    // beats the chat view when both chat and person are set.
                    !loggedIn -> LoginScreen(busy, error) { server, u, p ->
                        vm.login(server, u, p) { AlertService.start(this@MainActivity) }
                    }
                    // Back here calls showPerson(false), which brings back the chat screen behind
                    // it rather than the alert list.
                    chat != null && person -> {
                        BackHandler { vm.showPerson(false) }
                        PersonScreen(chat!!.card) { vm.showPerson(false) }
                    }
                    chat != null -> {
                        BackHandler { vm.closeChat() }
                        ChatScreen(
                            c = chat!!,
                            sending = sending,
                            onBack = { vm.closeChat() },
                            onViewPerson = { vm.showPerson(true) },
                            onSend = { vm.send(it) },
                            onSetEta = { vm.setEta(it) },
                        )
                    }
                    else -> AlertsScreen(
                        alerts = alerts,
                        connected = connected,
                        error = error,
                        onOpen = { vm.open(it) },
                        onRefresh = { vm.refresh() },
                        onLogout = { AlertService.stop(this@MainActivity); vm.logout() },
                        onBatteryHelp = { askIgnoreBatteryOptimizations() },
                        onDismissError = { vm.clearError() },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // Intents without the extra return at once. If no session exists, the id is dropped rather
        // than kept for after login.
        val id = i?.getStringExtra(EXTRA_SOS) ?: return
        if (Session.loggedIn) vm.open(id)
    }

    /** Ask the OS to exempt the app from battery optimizations. */
    private fun askIgnoreBatteryOptimizations() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returns early when the app is already exempt, so the system settings request only
        // appears while it is still needed.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // runCatching swallows any exception from startActivity, so a failed request leaves the
        // screen unchanged.
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            )
        }
    }
}
