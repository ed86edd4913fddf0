package net.taltenor.softethervpnclient

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SKELETON (base build only): replaced by the real QR dialog.
@Composable
fun QrDialog(name: String, payload: String, warning: String?, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, text = { Text(name) })
}
