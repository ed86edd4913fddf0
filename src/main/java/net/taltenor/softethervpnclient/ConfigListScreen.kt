package net.taltenor.softethervpnclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The saved profiles, the live state of the active one with its controls, and the diagnostic log.
 */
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
    val state by VpnState.state.collectAsStateWithLifecycle()
    val activeId by VpnState.activeProfileId.collectAsStateWithLifecycle()
    val activeName by VpnState.activeProfileName.collectAsStateWithLifecycle()
    val log by VpnState.log.collectAsStateWithLifecycle()
    var menuExpanded by remember { mutableStateOf(false) }

    // A tunnel is active or being set up, so no second connection is offered.
    val busy = state != ConnState.DISCONNECTED && state != ConnState.ERROR
    val controls = Controls(onConnect, onDisconnect, onPause, onResume)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_more))
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        listOf(
                            R.string.list_menu_scan_qr to onScan,
                            R.string.list_menu_import_file to onImportFile,
                            R.string.list_menu_vpngate to onVpnGate,
                            R.string.list_about_desc to onAbout,
                        ).forEach { (label, action) ->
                            DropdownMenuItem(
                                text = { Text(stringResource(label)) },
                                onClick = {
                                    menuExpanded = false
                                    action()
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(R.string.list_new)) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = onAdd,
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A connection whose profile is not saved (a VPN Gate relay) gets a card of its own.
            if (activeId.isNotBlank() && profiles.none { it.id == activeId }) {
                item { UnsavedActiveCard(activeName, state, busy, controls) }
            }
            if (profiles.isEmpty()) {
                item { EmptyState(onScan, onImportFile) }
            } else {
                item {
                    Text(
                        stringResource(R.string.list_section_configs),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                items(profiles, key = { it.id }) { p ->
                    ProfileCard(
                        profile = p,
                        active = p.id == activeId,
                        state = state,
                        busy = busy,
                        controls = controls,
                        onEdit = { onEdit(p) },
                        onDelete = { onDelete(p) },
                        onExport = { onExport(p) },
                        onShowQr = { onShowQr(p) },
                    )
                }
            }

            if (log.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.list_log_title),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                items(log) { entry ->
                    Text(
                        entry.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

private class Controls(
    val connect: (VpnProfile) -> Unit,
    val disconnect: () -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
)

@Composable
private fun EmptyState(onScan: () -> Unit, onImportFile: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            Icons.Default.VpnKey,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(stringResource(R.string.list_empty_title), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(R.string.list_empty_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onScan) { Text(stringResource(R.string.list_empty_scan)) }
        OutlinedButton(onClick = onImportFile) { Text(stringResource(R.string.list_empty_import)) }
    }
}

@Composable
private fun ProfileCard(
    profile: VpnProfile,
    active: Boolean,
    state: ConnState,
    busy: Boolean,
    controls: Controls,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    onShowQr: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Detail(stringResource(R.string.list_card_endpoint, profile.host, profile.port))
                    if (profile.username.isNotBlank()) Detail(stringResource(R.string.list_card_user, profile.username))
                }
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.common_edit))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.common_delete))
                }
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_more))
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    listOf(R.string.list_menu_export_file to onExport, R.string.list_menu_show_qr to onShowQr)
                        .forEach { (label, action) ->
                            DropdownMenuItem(
                                text = { Text(stringResource(label)) },
                                onClick = {
                                    menuExpanded = false
                                    action()
                                },
                            )
                        }
                }
            }
            if (active) LiveStatus(state)
            StateButtons(if (active) state else ConnState.DISCONNECTED, profile, busy, controls)
        }
    }
}

/** The active connection of a profile that is not in the list: its state and controls, nothing to edit. */
@Composable
private fun UnsavedActiveCard(name: String, state: ConnState, busy: Boolean, controls: Controls) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            LiveStatus(state)
            StateButtons(state, null, busy, controls)
        }
    }
}

/** The live state of the active connection, as VpnState reports it. */
@Composable
private fun LiveStatus(state: ConnState) {
    val ip by VpnState.assignedIp.collectAsStateWithLifecycle()
    val sent by VpnState.sentBytes.collectAsStateWithLifecycle()
    val recv by VpnState.recvBytes.collectAsStateWithLifecycle()
    val latency by VpnState.latencyMs.collectAsStateWithLifecycle()
    val standby by VpnState.standby.collectAsStateWithLifecycle()

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(
                when (state) {
                    ConnState.DISCONNECTED -> R.string.status_disconnected
                    ConnState.CONNECTING -> R.string.status_connecting
                    ConnState.CONNECTED -> R.string.status_connected
                    ConnState.PAUSED -> R.string.status_paused
                    ConnState.RECONNECTING -> R.string.status_reconnecting
                    ConnState.BLOCKED -> R.string.status_blocked_killswitch
                    ConnState.ERROR -> R.string.status_error
                },
            ),
            style = MaterialTheme.typography.labelLarge,
            color = when (state) {
                ConnState.CONNECTED -> MaterialTheme.colorScheme.primary
                ConnState.BLOCKED, ConnState.ERROR -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        if (state == ConnState.BLOCKED) {
            Detail(stringResource(R.string.list_blocked_explanation), MaterialTheme.colorScheme.error)
        }
        if (ip.isNotBlank()) Detail(stringResource(R.string.list_address, ip))
        if (state == ConnState.CONNECTED || state == ConnState.PAUSED) {
            Detail(stringResource(R.string.list_traffic, humanBytes(sent), humanBytes(recv)))
        }
        // -1 means nothing measured (no ping monitor, or paused); -2 means the last probe got no answer.
        if (latency != -1L) {
            val value = if (latency >= 0) {
                stringResource(R.string.list_latency_ms, latency)
            } else {
                stringResource(R.string.list_latency_no_response)
            }
            Detail(stringResource(R.string.list_latency, value))
        }
        if (standby != StandbyLink.NONE) {
            val value = stringResource(
                if (standby == StandbyLink.READY) R.string.list_standby_ready else R.string.list_standby_connecting,
            )
            Detail(stringResource(R.string.list_standby, value))
        }
    }
}

/**
 * Buttons for the state; an inactive profile gets connect only, disabled while another one is busy.
 * Without a saved profile there is nothing to connect.
 */
@Composable
private fun StateButtons(state: ConnState, profile: VpnProfile?, busy: Boolean, controls: Controls) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state) {
            ConnState.CONNECTED -> {
                OutlinedButton(onClick = controls.pause) { Text(stringResource(R.string.list_pause)) }
                Button(onClick = controls.disconnect) { Text(stringResource(R.string.list_disconnect)) }
            }
            ConnState.PAUSED -> {
                OutlinedButton(onClick = controls.resume) { Text(stringResource(R.string.list_resume)) }
                Button(onClick = controls.disconnect) { Text(stringResource(R.string.list_disconnect)) }
            }
            ConnState.RECONNECTING -> OutlinedButton(onClick = controls.disconnect) {
                Text(stringResource(R.string.list_cancel_reconnect))
            }
            ConnState.CONNECTING, ConnState.BLOCKED -> Button(onClick = controls.disconnect) {
                Text(stringResource(R.string.list_disconnect))
            }
            ConnState.DISCONNECTED, ConnState.ERROR -> if (profile != null) {
                Button(onClick = { controls.connect(profile) }, enabled = !busy) {
                    Text(stringResource(R.string.list_connect))
                }
            }
        }
    }
}

@Composable
private fun Detail(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)
}
