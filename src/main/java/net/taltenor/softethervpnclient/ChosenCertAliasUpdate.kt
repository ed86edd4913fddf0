package net.taltenor.softethervpnclient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Stores the chosen certificate alias; a null choice leaves the current alias unchanged.
internal fun chosenCertAliasUpdate(
    chosen: String?,
    certAlias: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    if (chosen != null) certAlias.value = chosen
}
