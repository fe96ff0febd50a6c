/*
 * Test support: starts the department server's stand-in (stubs/) on loopback for each test and
 * points the app's Session at it, logged out or logged in as one of stubs/dept.json's accounts.
 * launch() and service() do what Android does with MainActivity and with the AlertService that
 * the app started; the rule ends both after the test, so no view model outlives its test.
 */
package ro.prirotra.dept

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ro.prirotra.stub.DeptServer

class StubRule(private val user: String? = null, private val password: String = "") : ExternalResource() {
    lateinit var srv: DeptServer
    private var service: ServiceController<AlertService>? = null
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        srv = DeptServer().start()
        Session.init(app)
        Session.clear()
        Session.server = srv.url
        Bus.connected.value = false
        Bus.sessionLost.value = false
        if (user != null) runBlocking { Api.login(srv.url, user, password) }
    }

    override fun after() {
        activities.filterNot { it.get().isDestroyed }.forEach { it.close() }
        service?.destroy()
        srv.close()
    }

    fun launch(i: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().also { activities += it }

    /**
     * True once the stand-in has had [n] requests and [a]'s view model runs its two collectors
     * alone, so no load begun before can land over a later event.
     */
    fun settled(a: MainActivity, n: Int) = srv.requests >= n &&
        ViewModelProvider(a)[AppVm::class.java].viewModelScope.coroutineContext.job.children.count() == 2

    /** The text of the service's ongoing notification (id 1), if one is posted. */
    fun ongoing() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)

    /** Ends the service, as Android does once the app stops it. */
    fun stopService() { service?.destroy(); service = null }

    /** Creates and starts the service that the app asked Android to start. */
    fun service(): AlertService {
        val i = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, i?.component?.className)
        return Robolectric.buildService(AlertService::class.java, i).create().startCommand(0, 1)
            .also { service = it }.get()
    }
}
