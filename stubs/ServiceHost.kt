// Stand-in for the system's service manager: hands the intents the app sends to
// SoftEtherVpnService to one service instance, as Android does.
package stubs

import android.app.Application
import net.taltenor.softethervpnclient.SoftEtherVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var controller: ServiceController<SoftEtherVpnService>? = null
    private var startId = 0

    /** The running service instance, or null before the first intent. */
    val service: SoftEtherVpnService? get() = controller?.get()

    /** Delivers every intent queued by startService/startForegroundService; returns how many. */
    fun deliver(app: Application = RuntimeEnvironment.getApplication()): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return n
            val c = controller ?: Robolectric.buildService(SoftEtherVpnService::class.java, intent).create()
                .also { controller = it }
            c.withIntent(intent).startCommand(0, ++startId)
            n++
        }
    }

    /** Forgets the instance (each test or start has its own). */
    fun reset() {
        controller = null
        startId = 0
    }
}
