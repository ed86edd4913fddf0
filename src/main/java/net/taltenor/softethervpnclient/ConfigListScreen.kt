package net.taltenor.softethervpnclient

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// SKELETON (base build only): replaced by the real list screen.
@Composable
fun ConfigListScreen(
    profiles: List<VpnProfile>,
    onAdd: () -> Unit,
    onEdit: (VpnProfile) -> Unit,
    onDelete: (VpnProfile) -> Unit,
    onConnect: (VpnProfile) -> Unit,
    onExport: (VpnProfile) -> Unit,
    onShowQr: (VpnProfile) -> Unit,
    onImportFile: () -> Unit,
    onScan: () -> Unit,
    onDisconnect: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onAbout: () -> Unit,
    onVpnGate: () -> Unit,
) {
    Column {
        Text(stringResource(R.string.app_name))
        if (profiles.isEmpty()) {
            Text(stringResource(R.string.list_empty_title))
            Text(stringResource(R.string.list_empty_body))
            Button(onClick = onScan) { Text(stringResource(R.string.list_empty_scan)) }
            Button(onClick = onImportFile) { Text(stringResource(R.string.list_empty_import)) }
        }
        // Editor helper's shim until the real list lands: add and edit.
        Button(onClick = onAdd) { Text(stringResource(R.string.list_new)) }
        profiles.forEach {
            Text(it.displayName)
            Button(onClick = { onEdit(it) }) { Text(stringResource(R.string.common_edit)) }
        }
    }
}
