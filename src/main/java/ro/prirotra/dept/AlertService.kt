/*
 * Keeps a foreground service holding a WebSocket to the department endpoint of the configured
 * server. Every parsed JSON message is forwarded to Bus.events, and messages of type "alert" also
 * raise a full-screen alarm notification. Connection state is published through Bus.connected and
 * through the text of ongoing notification id 1. On close or failure, auth codes clear the session
 * and stop the service, while any other code schedules a reconnect with capped exponential
 * backoff.
 */
package ro.prirotra.dept

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

private const val CH_ALERT = "alerts"

private const val CH_SERVICE = "service"

const val EXTRA_SOS = "sos_id"

class AlertService : Service() {

    /**
     * A read timeout of 0 keeps an idle socket open indefinitely, while 20-second pings detect a
     * dead connection and surface it as onFailure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    /**
     * SupervisorJob stops one failed child coroutine from cancelling the scope, so later emits and
     * reconnects still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    /**
     * Counts consecutive losses for the backoff; onOpen resets it to 0.
     */
    private var retry = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        createChannels(this)
        // Channels are created first because ongoing posts to CH_SERVICE, and startForeground must
        // follow startForegroundService promptly.
        startForeground(1, ongoing("Conectare…"))
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after a kill, but a logged-out session
        // stops it without restart.
        if (!Session.loggedIn) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        reconnectJob?.cancel()
        // Cancelling the scope's job also drops pending bus emits and any scheduled reconnect,
        // and, before the close, makes lost() ignore the server's answer to it.
        scope.coroutineContext[Job]?.cancel()
        ws?.close(1000, null)
        Bus.connected.value = false
        super.onDestroy()
    }

    internal fun connect() {
        if (!Session.loggedIn) { stopSelf(); return }
        val base = Session.server.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val req = Request.Builder().url("$base/ws/dept?token=${Session.token}").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                retry = 0
                Bus.connected.value = true
                notify(1, ongoing("Conectat · aștept alerte"))
                // A synthetic "reconnected" event tells bus subscribers the link came back.
                scope.launch { Bus.events.emit(JSONObject().put("type", "reconnected")) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are dropped silently.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (msg.optString("type") == "alert") {
                    // An alert without a "chat" object is still emitted to the bus but raises no
                    // notification.
                    msg.optJSONObject("chat")?.let { alertNotification(it.toCard()) }
                }
                scope.launch { Bus.events.emit(msg) }
            }

            // OkHttp reports a close from the server through onClosed only once it is answered.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            // onFailure passes the handshake HTTP status, or 0 when there is no response, so
            // network errors take the reconnect branch.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(code)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                lost(response?.code ?: 0)
        })
    }

    private fun lost(code: Int) {
        if (!scope.isActive) return
        Bus.connected.value = false
        when (code) {
            // HTTP 401/403 or close code 4401 means the token was rejected, so retrying cannot
            // succeed.
            401, 403, 4401 -> {
                Session.clear()
                Bus.sessionLost.value = true
                stopSelf()
            }
            else -> {
                notify(1, ongoing("Reconectare…"))
                retry++
                // Exponential backoff in seconds, capped at 30
                val delayS = minOf(30L, 1L shl minOf(retry, 5))
                // Delays are 2, 4, 8 and 16 seconds for retries 1 to 4, then 1 shl 5 = 32 is
                // capped to 30. Cancelling first keeps at most one reconnect pending.
                reconnectJob?.cancel()
                reconnectJob = scope.launch { delay(delayS * 1000); connect() }
            }
        }
    }

    private fun notify(id: Int, n: Notification) =
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)

    /**
     * Using the sosId hash as the request code keeps PendingIntents for different alerts apart, so
     * FLAG_UPDATE_CURRENT does not overwrite another alert's extra.
     */
    private fun openIntent(sosId: String?): PendingIntent {
        val i = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (sosId != null) i.putExtra(EXTRA_SOS, sosId)
        return PendingIntent.getActivity(
            this, sosId?.hashCode() ?: 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Minimum priority, together with the IMPORTANCE_MIN channel, keeps the persistent status
     * notification quiet.
     */
    private fun ongoing(text: String) = NotificationCompat.Builder(this, CH_SERVICE)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle("PRIROTRA Echipe · ${Session.department}")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(openIntent(null))
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build()

    /** Full-screen alert; sound and vibration come from the alert channel. */
    private fun alertNotification(card: Card) {
        // The same intent serves both tap and full-screen launch, so either path opens
        // MainActivity with this sosId.
        val pi = openIntent(card.sosId)
        val n = NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("ALERTĂ · ${card.username}")
            .setContentText(card.summary.ifBlank { "Persoană în pericol. Deschide pentru detalii." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                card.summary.ifBlank { "Persoană în pericol. Deschide pentru detalii." }))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)   // apare în față pe ecranul blocat
            .build()
        // Masking to 0..65535 and adding 1000 keeps ids from 1000 to 66535, away from the ongoing
        // id 1; a repeated sosId replaces its earlier alert.
        notify((card.sosId.hashCode() and 0xFFFF) + 1000, n)
    }

    companion object {
        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels are created only when absent, so existing ones, including user changes,
            // stay as they are.
            if (nm.getNotificationChannel(CH_ALERT) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CH_ALERT, "Alerte SOS", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Alertă sonoră când AMI cere ajutorul departamentului"
                    enableVibration(true)
                    // Values are milliseconds alternating wait and vibrate: 0 wait, 600 on, 300
                    // off, 600 on, 300 off, 900 on.
                    vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 900)
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // Shows the full alert content on the lock screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
            }
            if (nm.getNotificationChannel(CH_SERVICE) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CH_SERVICE, "Conexiune", NotificationManager.IMPORTANCE_MIN))
            }
        }

        fun start(ctx: Context) {
            // Session must be initialised before loggedIn is read.
            Session.init(ctx)
            if (!Session.loggedIn) return
            ctx.startForegroundService(Intent(ctx, AlertService::class.java))
        }

        fun stop(ctx: Context) {
            // Stopping triggers onDestroy, which closes the socket and clears Bus.connected.
            ctx.stopService(Intent(ctx, AlertService::class.java))
        }
    }
}
