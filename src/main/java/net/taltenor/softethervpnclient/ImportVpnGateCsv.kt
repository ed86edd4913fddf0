/*
 * Reads a user-picked CSV through the content resolver on the IO dispatcher, parses it into
 * servers, and reports the outcome through Compose state holders. Loading is cleared before either
 * result is applied. A non-empty parse replaces the list, clears the banner and error, and caches
 * the raw text; an empty parse or any failure sets only the error message.
 */
package net.taltenor.softethervpnclient

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importVpnGateCsv(
    context: Context,
    uri: Uri,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    servers: MutableState<List<VpnGateServer>>,
    infoBanner: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver becomes an exception, so runCatching reports it the
            // same way as a read or parse failure.
            val text = context.contentResolver.openInputStream(uri)?.use { input ->
                String(input.readBytes(), Charsets.UTF_8)
            } ?: throw IllegalStateException("could not open the file")
            text to parseVpnGateCsv(text)
        }
    }
    loading.value = false
    result.fold(
        onSuccess = { (text, parsed) ->
            if (parsed.isEmpty()) {
                errorMsg.value = context.getString(R.string.vpngate_error_empty_file)
            } else {
                servers.value = parsed
                infoBanner.value = null
                errorMsg.value = null
                VpnGateRepository.saveCache(context, text)
            }
        },
        onFailure = {
            errorMsg.value = context.getString(R.string.vpngate_error_read_file, it.message ?: "parse error")
        },
    )
}
