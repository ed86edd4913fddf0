/*
 * Holds the app's VPN status in one process-wide object: each value lives in a private
 * MutableStateFlow and is exposed read-only, so collectors observe changes while only the setters
 * here write them. log() appends timestamped entries to a bounded list and mirrors them to Logcat,
 * and reset() returns the per-connection values to their starting ones.
 */
package net.taltenor.softethervpnclient

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide singleton holding the connection state, traffic counters,
 * active profile and log, exposed as StateFlows.
 */
object VpnState {
    private const val TAG = "SEVPN-log"

    private val _state = MutableStateFlow(ConnState.DISCONNECTED)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    private val _assignedIp = MutableStateFlow("")
    val assignedIp: StateFlow<String> = _assignedIp.asStateFlow()

    private val _sentBytes = MutableStateFlow(0L)
    val sentBytes: StateFlow<Long> = _sentBytes.asStateFlow()

    private val _recvBytes = MutableStateFlow(0L)
    val recvBytes: StateFlow<Long> = _recvBytes.asStateFlow()

    /**
     * -1 is the initial and reset value, below any real millisecond reading.
     */
    private val _latencyMs = MutableStateFlow(-1L)
    val latencyMs: StateFlow<Long> = _latencyMs.asStateFlow()

    private val _standby = MutableStateFlow(StandbyLink.NONE)
    val standby: StateFlow<StandbyLink> = _standby.asStateFlow()

    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log.asStateFlow()

    private val _activeProfileId = MutableStateFlow("")
    val activeProfileId: StateFlow<String> = _activeProfileId.asStateFlow()

    private val _activeProfileName = MutableStateFlow("")
    val activeProfileName: StateFlow<String> = _activeProfileName.asStateFlow()

    /**
     * The two flows update one after the other, so a collector may briefly see the new id with the
     * old name.
     */
    fun setActiveProfile(id: String, name: String) {
        _activeProfileId.value = id
        _activeProfileName.value = name
    }

    fun setState(s: ConnState) { _state.value = s }
    fun setAssignedIp(ip: String) { _assignedIp.value = ip }
    fun setTraffic(sent: Long, recv: Long) {
        _sentBytes.value = sent; _recvBytes.value = recv
    }
    fun setLatency(ms: Long) { _latencyMs.value = ms }
    fun setStandby(s: StandbyLink) { _standby.value = s }

    /**
     * Locale.US keeps the timestamp digits ASCII whatever the device locale. Only used under the
     * lock of log(), as SimpleDateFormat is not thread-safe.
     */
    private val ts = SimpleDateFormat("HH:mm:ss", Locale.US)
    fun log(message: String) = log(LogLevel.INFO, message)
    /**
     * Locks on the VpnState object, so concurrent callers append one at a time and no entry is
     * lost to a racing read-modify-write of _log.
     */
    @Synchronized
    fun log(level: LogLevel, message: String) {
        val entry = LogEntry(ts.format(Date()), level, message)
        // Keep only the most recent 300 entries
        _log.value = (_log.value + entry).takeLast(300)
        when (level) {
            LogLevel.INFO -> Log.i(TAG, message)
            LogLevel.WARN -> Log.w(TAG, message)
            LogLevel.ERROR -> Log.e(TAG, message)
        }
    }
    fun warn(message: String) = log(LogLevel.WARN, message)
    fun error(message: String) = log(LogLevel.ERROR, message)

    /**
     * Leaves state and the log as they are, so callers set the connection state separately.
     */
    fun reset() {
        _assignedIp.value = ""
        _sentBytes.value = 0L; _recvBytes.value = 0L
        _latencyMs.value = -1L
        _standby.value = StandbyLink.NONE
        _activeProfileId.value = ""
        _activeProfileName.value = ""
    }
}
