// Stand-in for the device's running clock: moves Robolectric's paused SystemClock along with real time.
package stubs

import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock

/**
 * Under Robolectric, SystemClock.elapsedRealtime() only moves when a test advances it, so the
 * service's worker (backoff, standby timers) would wait forever. While started, a daemon thread
 * advances it by the real time that passed, as on a device; a test may still jump it ahead.
 */
object DeviceClock {
    private var pump: Thread? = null

    fun start() {
        stop()
        pump = Thread({
            var last = System.nanoTime()
            try {
                while (true) {
                    Thread.sleep(20)
                    val now = System.nanoTime()
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
                    last = now
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }, "device-clock").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        pump?.let {
            it.interrupt()
            it.join()
        }
        pump = null
    }
}
