/*
 * Shows the imported message with the pending server's display name and suspends until the
 * snackbar is dismissed or acted on.
 */
package net.taltenor.softethervpnclient

import android.content.Context
import androidx.compose.material3.SnackbarHostState

private suspend fun showImportedSnackbar(snackbar: SnackbarHostState, context: Context, p: PendingAgreement) {
    snackbar.showSnackbar(context.getString(R.string.vpngate_imported, p.server.displayName))
}
