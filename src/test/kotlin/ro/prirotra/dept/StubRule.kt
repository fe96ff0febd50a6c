/*
 * Test support: starts the department server's stand-in (stubs/) on loopback for each test and
 * points the app's Session at it, logged out or logged in as one of stubs/dept.json's accounts.
 * service() does what Android does with the AlertService that the app started.
 */
package ro.prirotra.dept

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ro.prirotra.stub.DeptServer

class StubRule(private val user: String? = null, private val password: String = "") : ExternalResource() {
    lateinit var srv: DeptServer
    private var service: ServiceController<AlertService>? = null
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
        service?.destroy()
        srv.close()
    }

    /** Creates and starts the service that the app asked Android to start. */
    fun service(): AlertService {
        val i = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, i?.component?.className)
        return Robolectric.buildService(AlertService::class.java, i).create().startCommand(0, 1)
            .also { service = it }.get()
    }
}
