/*
 * Shows a searchable, sortable list of VpnGate servers and lets the user connect to one or import
 * it as a profile. On first composition the list comes from a fresh cache or from refresh(), which
 * fetches from the network and falls back to the saved list; a CSV file picked by the user can
 * also replace it. The servers, loading, errorMsg and infoBanner states are shared by the fetch,
 * the file import and the list rendering. The list is filtered by matchesQuery and sorted into
 * filtered, and each entry is drawn as a ServerRow. Tapping Connect or Import stores a
 * PendingAgreement, and only confirming the AgreementDialog turns the server into a profile for
 * the caller.
 */
package net.taltenor.softethervpnclient

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Matches when the trimmed query is a case-insensitive substring of the IP, the long country name
 * or the short country code. A blank or whitespace-only query matches every server; for example "
 * jp " is trimmed to "jp" and matches a server whose countryShort is JP.
 */
private fun matchesQuery(s: VpnGateServer, query: String): Boolean {
    val q = query.trim()
    if (q.isEmpty()) return true
    return s.ip.contains(q, ignoreCase = true) ||
        s.countryLong.contains(q, ignoreCase = true) ||
        s.countryShort.contains(q, ignoreCase = true)
}

/**
 * Converts the age to whole minutes, then picks the largest unit that fits, truncating. For
 * example 9,000,000 ms is 150 minutes, which lands in the hours branch and gives 2 hours. Anything
 * under one minute, including a negative age, gives the just-now text.
 */
private fun ageText(context: Context, ageMs: Long): String {
    val minutes = (ageMs / 60_000L).toInt()
    return when {
        minutes < 1 -> context.getString(R.string.vpngate_age_just_now)
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        minutes < 60 -> context.resources.getQuantityString(R.plurals.vpngate_age_minutes, minutes, minutes)
        minutes < 60 * 24 -> {
            val h = minutes / 60
            context.resources.getQuantityString(R.plurals.vpngate_age_hours, h, h)
        }
        else -> {
            // Days are truncated too, so 2,879 minutes is still 1 day.
            val d = minutes / (60 * 24)
            context.resources.getQuantityString(R.plurals.vpngate_age_days, d, d)
        }
    }
}

/**
 * Holds all of the screen's state and hands finished profiles to the caller through onConnect and
 * onImport. It does not start a connection itself.
 */
@Composable
fun VpnGateScreen(
    onBack: () -> Unit,
    onConnect: (VpnProfile) -> Unit,
    onImport: (VpnProfile) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Collected with lifecycle awareness, so updates pause while the screen is below the started
    // state; this value drives busy below.
    val connState by VpnState.state.collectAsStateWithLifecycle()

    // These four are kept as MutableState holders, each with a delegated var over the same state.
    // The holders themselves are passed to importVpnGateCsv so that it can write them from its
    // coroutine.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val infoBannerState = remember { mutableStateOf<String?>(null) }
    var infoBanner by infoBannerState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    val serversState = remember { mutableStateOf<List<VpnGateServer>>(emptyList()) }
    var servers by serversState
    var sort by remember { mutableStateOf(VpnGateSort.SCORE) }
    var query by remember { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    // Non-null while the confirmation dialog is open. It records which server was tapped and
    // whether the tap was Import or Connect.
    var agreement by remember { mutableStateOf<PendingAgreement?>(null) }

    // A tunnel is active or being set up, so connecting to another server is not offered.
    val busy = connState == ConnState.CONNECTING ||
        connState == ConnState.CONNECTED ||
        connState == ConnState.PAUSED ||
        connState == ConnState.RECONNECTING ||
        connState == ConnState.BLOCKED

    // Fetches a fresh list; if that fails, falls back to the saved list and marks it as outdated.
    fun refresh() {
        // Clears the old error and shows the spinner before launching, so the Refresh and Retry
        // buttons stay disabled for the whole fetch.
        errorMsg = null
        loading = true
        scope.launch {
            val fetched = try {
                VpnGateRepository.fetchAndCache(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            loading = false
            // An empty fetched list is treated like a failure and falls through to the cache.
            if (fetched != null && fetched.isNotEmpty()) {
                servers = fetched
                infoBanner = null
                errorMsg = null
                return@launch
            }
            // Reached only when the fetch failed or came back empty. A non-empty cache is shown
            // here even if it is stale, with an outdated banner that gives its age.
            val cached = VpnGateRepository.cached(context)
            if (cached != null && cached.servers.isNotEmpty()) {
                servers = cached.servers
                infoBanner = context.getString(R.string.vpngate_banner_outdated, ageText(context, cached.ageMillis))
                errorMsg = null
            } else {
                // With no usable cache the previous servers list is left in place and only the
                // error card is added.
                errorMsg = context.getString(R.string.vpngate_error_no_list)
            }
        }
    }

    // Reads the picked file as text off the main thread and parses it; a null stream, a read error
    // or a parse exception all become an empty list. It clears loading on every path, so its
    // caller must have set it. On success it replaces the list and drops any saved or outdated
    // banner.
    suspend fun importCsvFile(uri: Uri) {
        val parsed = withContext(Dispatchers.IO) {
            runCatching {
                // openInputStream can return null for the URI, and the elvis then returns an empty
                // list from runCatching.
                val text = context.contentResolver.openInputStream(uri)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?: return@runCatching emptyList<VpnGateServer>()
                parseVpnGateCsv(text)
            }.getOrNull().orEmpty()
        }
        loading = false

        if (parsed.isEmpty()) {
            errorMsg = context.getString(R.string.vpngate_error_empty_file)
            return
        }
        servers = parsed
        infoBanner = null
    }

    val importCsvPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        errorMsg = null
        loading = true
        // The import receives the state holders rather than their values, so it can write loading,
        // errorMsg, servers and infoBanner from inside the coroutine.
        scope.launch { importVpnGateCsv(context, uri, loadingState, errorMsgState, serversState, infoBannerState) }
    }

    // Runs once when the screen enters composition. If a list is already shown, nothing is
    // reloaded. Otherwise a cache that is not stale is shown with its age, and a stale or missing
    // cache triggers a network refresh.
    LaunchedEffect(Unit) {
        if (servers.isNotEmpty()) return@LaunchedEffect
        val cached = VpnGateRepository.cached(context)
        if (cached != null && !cached.isStale) {
            servers = cached.servers
            infoBanner = context.getString(R.string.vpngate_banner_saved, ageText(context, cached.ageMillis))
        } else {
            refresh()
        }
    }

    // Recomputed only when the list, the sort or the query changes. Servers are first filtered by
    // matchesQuery, then passed to the selected VpnGateSort's apply, so each keystroke in the
    // search box reruns both steps.
    val filtered = remember(servers, sort, query) {
        sort.apply(servers.filter { matchesQuery(it, query) })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vpngate_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { refresh() }, enabled = !loading) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.vpngate_refresh_desc))
                    }
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_more))
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.vpngate_load_csv)) },
                            // Not while a fetch runs: its result would replace the imported list.
                            enabled = !loading,
                            onClick = {
                                menuExpanded = false
                                importCsvPicker.launch(arrayOf("*/*"))
                            },
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The query is stored as typed. Trimming happens only in matchesQuery, while the
                // count line checks isBlank, so both treat whitespace-only input as no search.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.vpngate_search_label)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" }) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = stringResource(R.string.common_clear),
                                )
                            }
                        }
                    },
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Adds one chip per VpnGateSort entry, in declaration order. Selecting a chip
                    // changes sort, which recomputes filtered.
                    VpnGateSort.entries.forEach { s ->
                        FilterChip(
                            selected = sort == s,
                            onClick = { sort = s },
                            label = { Text(stringResource(s.labelRes)) },
                        )
                    }
                }
            }

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The disclaimer is always the first item, even when there are no servers. The
                // banner, spinner and error card follow in that order.
                item { DisclaimerCard() }

                infoBanner?.let {
                    item { InfoBanner(it) }
                }

                // The spinner shows while a fetch or file import runs. Old results stay listed
                // below it until new ones replace them.
                if (loading) {
                    item { Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() } }
                }

                // The error card offers Retry, which is disabled during loading, and Load file,
                // which opens the same picker as the menu item.
                errorMsg?.let { msg ->
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            ),
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(msg, style = MaterialTheme.typography.bodyMedium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Button(onClick = { refresh() }, enabled = !loading) {
                                        Text(stringResource(R.string.common_retry))
                                    }
                                    OutlinedButton(onClick = { importCsvPicker.launch(arrayOf("*/*")) }) {
                                        Text(stringResource(R.string.vpngate_load_file))
                                    }
                                }
                            }
                        }
                    }
                }

                if (servers.isNotEmpty()) {
                    item {
                        // With no query only the total is shown. Otherwise the filtered form gets
                        // the matched and total counts, such as 3 of 120, and the plural form
                        // follows the total.
                        val countText = if (query.isBlank()) {
                            pluralStringResource(R.plurals.vpngate_server_count, servers.size, servers.size)
                        } else {
                            pluralStringResource(
                                R.plurals.vpngate_server_count_filtered,
                                servers.size,
                                filtered.size,
                                servers.size,
                            )
                        }
                        Text(
                            countText,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Shown when servers exist but none match the query, so an empty result is not
                    // mistaken for an empty list.
                    if (filtered.isEmpty()) {
                        item {
                            Text(
                                stringResource(R.string.vpngate_no_match, query),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Keys combine the IP and host name so rows keep their identity when
                    // re-sorted. LazyColumn requires unique keys, so the list must not hold two
                    // servers with the same pair. Neither button acts directly: both open the
                    // agreement dialog, marked for import or for connect.
                    items(filtered, key = { it.ip + "|" + it.hostName }) { s ->
                        ServerRow(
                            server = s,
                            connectEnabled = !busy,
                            onConnect = { agreement = PendingAgreement(s, false) },
                            onImport = { agreement = PendingAgreement(s, true) },
                        )
                    }
                }
            }
        }
    }

    // On confirm, toProfile turns the server into a profile. Import passes it to onImport and
    // shows a long snackbar with a dismiss action, while connect passes it to onConnect. In both
    // cases the dialog closes because agreement is cleared.
    agreement?.let { pending ->
        AgreementDialog(
            pending = pending,
            onDismiss = { agreement = null },
            onConfirm = {
                val profile = pending.server.toProfile()
                if (pending.isImport) {
                    onImport(profile)
                    // showSnackbar suspends until the snackbar is dismissed or times out, so it
                    // runs in its own coroutine in the screen's scope.
                    scope.launch {
                        snackbarHostState.showSnackbar(
                            message = context.getString(R.string.vpngate_imported, pending.server.displayName),
                            withDismissAction = true,
                            duration = SnackbarDuration.Long,
                        )
                    }
                } else {
                    onConnect(profile)
                }
                agreement = null
            },
        )
    }
}

/**
 * Asks the user to accept the server operator's message before acting. The title and confirm label
 * switch on isImport, and both dismissing and Cancel just call onDismiss.
 */
@Composable
private fun AgreementDialog(
    pending: PendingAgreement,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val s = pending.server
    // A blank operator message is replaced by a fixed text, so the message section is never empty.
    val message = s.message.ifBlank { stringResource(R.string.vpngate_no_operator_message) }
    // The place label falls back from the long country name to the short code to a generic unknown
    // text, in the same order ServerRow uses.
    val label = s.countryLong.ifBlank { s.countryShort.ifBlank { stringResource(R.string.vpngate_unknown_country) } }
    // The text area is capped at 280 dp and scrolls, so a long operator message cannot push the
    // buttons off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    if (pending.isImport) R.string.vpngate_import_title else R.string.vpngate_connect_title,
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.vpngate_dialog_place_ip, label, s.ip), fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.vpngate_operator_message_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(message, style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    stringResource(
                        if (pending.isImport) R.string.vpngate_agree_import else R.string.vpngate_agree_connect,
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/**
 * Displays the saved-list and outdated-list notices, using tertiary container colors that set it
 * apart from the error card.
 */
@Composable
private fun InfoBanner(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The card body comes from VpnGateScreenComposables.disclaimerCard; this function only supplies
 * the full-width card around it.
 */
@Composable
internal fun DisclaimerCard() {
    Card(modifier = Modifier.fillMaxWidth(), content = VpnGateScreenComposables.disclaimerCard)
}

/**
 * Draws one server as a card: flag and place, endpoint, a stats line, then Connect and Import
 * buttons sharing the width equally. Only Connect follows connectEnabled; Import stays enabled
 * whatever the connection state.
 */
@Composable
internal fun ServerRow(
    server: VpnGateServer,
    connectEnabled: Boolean,
    onConnect: () -> Unit,
    onImport: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val flag = countryFlag(server.countryShort)
                // When countryFlag returns an empty string, neither the flag nor its spacer is
                // drawn.
                if (flag.isNotEmpty()) {
                    Text(flag, fontSize = 22.sp)
                    Spacer(Modifier.width(8.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        server.countryLong.ifBlank { server.countryShort.ifBlank { stringResource(R.string.vpngate_unknown_country) } },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Port and hub come from the constants VPNGATE_PORT and VPNGATE_HUB, so every
                    // row shows the same port and hub and only the IP differs.
                    Text(
                        stringResource(R.string.vpngate_server_endpoint, server.ip, VPNGATE_PORT, VPNGATE_HUB),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // listOfNotNull drops the ping entry when ping is negative, leaving three parts
            // instead of four, joined by a spaced middle dot.
            val stats = listOfNotNull(
                stringResource(R.string.vpngate_stat_score, server.score),
                if (server.ping >= 0) stringResource(R.string.vpngate_stat_ping, server.ping) else null,
                stringResource(R.string.vpngate_stat_speed, server.speedMbps),
                pluralStringResource(R.plurals.vpngate_stat_sessions, server.numSessions, server.numSessions),
            ).joinToString("  ·  ")
            Text(stats, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onConnect, modifier = Modifier.weight(1f), enabled = connectEnabled) {
                    Text(stringResource(R.string.list_connect))
                }
                OutlinedButton(onClick = onImport, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.vpngate_import))
                }
            }
        }
    }
}
