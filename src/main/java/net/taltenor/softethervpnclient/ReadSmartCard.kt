package net.taltenor.softethervpnclient

import android.content.Context
import android.util.Base64

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the smart card certificate off the main thread and stores it as Base64, or an error text.
internal fun readSmartCardCert(
    context: Context,
    readingCard: MutableState<Boolean>,
    smartCardCertB64: MutableState<String>,
    cardError: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    val der = withContext(Dispatchers.IO) { SmartCardSigner.readCert() }
    readingCard.value = false
    if (der != null) {
        // NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
        smartCardCertB64.value = Base64.encodeToString(der, Base64.NO_WRAP)
    } else {
        // A null result from readCert is shown as an error, and the stored certificate keeps its
        // previous value.
        cardError.value = context.getString(R.string.edit_card_read_error)
    }
}
