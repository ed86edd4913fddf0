package net.taltenor.softethervpnclient

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches and caches the public VPN Gate server list as raw CSV in the app's files directory.
 */
object VpnGateRepository {

    private const val CACHE_FILE = "vpngate_cache.csv"
    const val FETCH_TIMEOUT_MS = 10_000L
    /** Cached list at least this old is considered stale. */
    const val CACHE_TTL_MS = 72L * 3_600_000L      // 72h

    data class Cached(val servers: List<VpnGateServer>, val ageMillis: Long) {
        val isStale: Boolean get() = ageMillis >= CACHE_TTL_MS
    }

    private fun cacheFile(context: Context) = File(context.filesDir, CACHE_FILE)

    /** Last cached list (regardless of age) + its age, or null if no usable cache exists. */
    suspend fun cached(context: Context): Cached? = withContext(Dispatchers.IO) {
        val file = cacheFile(context)
        if (!file.exists()) return@withContext null
        val text = runCatching { file.readText() }.getOrNull() ?: return@withContext null
        val servers = parseVpnGateCsv(text)
        // Age comes from the file's modification time. With CACHE_TTL_MS at 259,200,000 ms, a
        // 73-hour-old file is stale.
        if (servers.isEmpty()) null else Cached(servers, System.currentTimeMillis() - file.lastModified())
    }

    /**
     * Downloads the list and writes it to the cache. Returns the parsed servers,
     * or null when the download timed out.
     */
    suspend fun fetchAndCache(context: Context): List<VpnGateServer>? {
        val raw = withTimeoutOrNull(FETCH_TIMEOUT_MS) {
            // runInterruptible lets the 10 s timeout cancel the blocking download by interrupting
            // its thread. Only a timeout gives null; HTTP and network errors throw.
            runInterruptible(Dispatchers.IO) { httpGet(System.getProperty("vpngate.url", VPNGATE_API_URL)) }
        } ?: return null
        // Only a response with servers replaces the cache, so an error or portal page keeps the
        // last good list for cached().
        val servers = parseVpnGateCsv(raw)
        if (servers.isNotEmpty()) saveCache(context, raw)
        return servers
    }

    /** Persists raw CSV into the on-device cache; write failures are ignored. */
    suspend fun saveCache(context: Context, csv: String) {
        withContext(Dispatchers.IO) {
            runCatching { cacheFile(context).writeText(csv) }
        }
    }

    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = FETCH_TIMEOUT_MS.toInt()
            readTimeout = FETCH_TIMEOUT_MS.toInt()
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Rammbock-SoftEtherVPNClient")
        }
        try {
            val code = conn.responseCode
            // Any non-2xx status throws here, so such responses never reach the cache.
            if (code !in 200..299) error("server returned HTTP $code")
            conn.inputStream.bufferedReader().use { return it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
