/*
 * Renders the server at index as a row that is enabled only while not busy.
 */
package net.taltenor.softethervpnclient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.ServerItemContent(
    items: List<VpnGateServer>,
    busy: Boolean,
    pending: MutableState<PendingAgreement?>,
    index: Int,
) {
    // Both callbacks store this server in pending and differ only in the boolean passed to
    // PendingAgreement.
    val server = items[index]
    ServerRow(
        server,
        !busy,
        { pending.value = PendingAgreement(server, false) },
        { pending.value = PendingAgreement(server, true) },
    )
}
