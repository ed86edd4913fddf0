// Stand-in for the TUN device: VpnService.Builder records the interface's settings and establish() hands out one end of a pipe.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    companion object {
        /** The builder whose establish() ran last. */
        @Volatile var last: ShadowVpnBuilder? = null
        private val writeEnds = mutableListOf<ParcelFileDescriptor>()

        /** Closes the pipes' other ends; tests call it, as Robolectric resets no project shadow. */
        fun reset() {
            synchronized(writeEnds) {
                writeEnds.forEach { runCatching { it.close() } }
                writeEnds.clear()
            }
            last = null
        }
    }

    @RealObject lateinit var real: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    /** Named apart from setMtu: a property called mtu would add a setMtu(int) Robolectric could pick. */
    var configuredMtu = 0

    // The String overloads need InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return real.addAddress(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return real.addRoute(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return real.addDnsServer(InetAddress.getByName(address))
    }

    @Implementation
    protected fun setMtu(mtu: Int): VpnService.Builder {
        configuredMtu = mtu
        return real
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        synchronized(writeEnds) { writeEnds += pipe[1] }
        last = this
        return pipe[0]
    }
}
