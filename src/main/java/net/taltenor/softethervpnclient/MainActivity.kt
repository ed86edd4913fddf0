/*
 * MainActivity hosts the Compose UI and starts SoftEtherVpnService for the chosen VPN profile. It
 * builds the profile repository and starts its migrations, then hands the repository's profile
 * flow and the activity's connect, disconnect, pause and resume methods to AppRoot. A connect
 * first asks VpnService.prepare for consent. If the system dialog is needed, the profile waits in
 * pendingProfile until the launcher result arrives. startVpn copies every profile field into
 * intent extras for the service, while the other controls send an action with no extras. AppRoot
 * switches between screens and dialogs and runs file import, QR import and file export off the
 * main thread.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class MainActivity : ComponentActivity() {

  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException. The
   * private setter lets other code read it but not replace it.
   */
  lateinit var repo: ProfileRepository
    private set

  /**
   * Holds the profile only while the system VPN consent dialog is open, because the launcher
   * callback receives no profile of its own.
   */
  private var pendingProfile: VpnProfile? = null

  /**
   * Registered as a field initializer because activity result launchers must be registered before
   * the activity reaches STARTED; registering later throws.
   */
  private val prepareLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      pendingProfile?.let { startVpn(it) }
    }
    // Cleared whatever the result, so a denied or cancelled consent drops the profile instead of
    // leaving it for a later result.
    pendingProfile = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    repo = ProfileRepository(this)

    // The two migrations run one after the other, legacy first, while setContent below goes ahead
    // without waiting for them.
    lifecycleScope.launch {
      repo.migrateLegacyIfNeeded()
      repo.migrateEncryptionIfNeeded()
    }

    // Any exception from getPackageInfo, or a null versionName, falls back to a dash so the About
    // screen always has text.
    val appVersion = runCatching {
      // The PackageInfoFlags overload exists from API 33; older devices need the int-flags
      // overload, which is deprecated there.
      val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
      }
      pi.versionName
    }.getOrNull() ?: "\u2014"

    setContent {
      AppTheme {
        Surface(Modifier.fillMaxSize()) {
          Box(contentAlignment = Alignment.TopStart) {
            // Save and delete run in lifecycleScope, so a write still pending when the activity is
            // destroyed is cancelled.
            AppRoot(
              profilesFlow = repo.profiles,
              versionName = appVersion,
              onConnect = { p -> connect(p) },
              onDisconnect = { disconnect() },
              onPause = { pauseVpn() },
              onResume = { resumeVpn() },
              onSaveProfile = { profile -> lifecycleScope.launch { repo.upsert(profile) } },
              onDeleteProfile = { profile -> lifecycleScope.launch { repo.delete(profile.id) } },
            )
            // Composed after AppRoot inside the same Box, so it is drawn above the main UI.
            SmartCardNfcHost(activity = this@MainActivity)
          }
        }
      }
    }
  }

  fun connect(profile: VpnProfile) {
    // Returns null when the app already holds VPN consent, otherwise the intent for the system
    // consent dialog.
    val prepareIntent = VpnService.prepare(this)
    if (prepareIntent != null) {
      pendingProfile = profile
      prepareLauncher.launch(prepareIntent)
      return
    }
    startVpn(profile)
  }

  private fun startVpn(profile: VpnProfile) {
    // The service reads these by key, so a new VpnProfile field reaches the VPN only if it is
    // added here too.
    val intent = Intent(this, SoftEtherVpnService::class.java).apply {
      action = SoftEtherVpnService.ACTION_CONNECT

      putExtra(SoftEtherVpnService.EXTRA_ID, profile.id)
      putExtra(SoftEtherVpnService.EXTRA_NAME, profile.displayName)
      putExtra(SoftEtherVpnService.EXTRA_HOST, profile.host)
      putExtra(SoftEtherVpnService.EXTRA_PORT, profile.port)
      putExtra(SoftEtherVpnService.EXTRA_HUB, profile.hub)
      putExtra(SoftEtherVpnService.EXTRA_USER, profile.username)
      putExtra(SoftEtherVpnService.EXTRA_PASS, profile.password)
      putExtra(SoftEtherVpnService.EXTRA_HASHED_PASS, profile.hashedPasswordB64)
      // The enum travels by its name string.
      putExtra(SoftEtherVpnService.EXTRA_AUTH_METHOD, profile.authMethod.name)
      putExtra(SoftEtherVpnService.EXTRA_CERT_ALIAS, profile.certAlias)
      putExtra(SoftEtherVpnService.EXTRA_SMART_CARD_CERT, profile.smartCardCertB64)
      putExtra(SoftEtherVpnService.EXTRA_AUTO_RECONNECT, profile.autoReconnect)

      putExtra(SoftEtherVpnService.EXTRA_UDP_ACCELERATION, profile.udpAcceleration)
      putExtra(SoftEtherVpnService.EXTRA_MAX_CONNECTION, profile.maxConnection)
      putExtra(SoftEtherVpnService.EXTRA_DUAL_CONNECTION, profile.dualConnection)
      putExtra(SoftEtherVpnService.EXTRA_SECOND_PORT, profile.secondPort)

      putExtra(SoftEtherVpnService.EXTRA_USE_MANUAL_IP, profile.useManualIp)
      putExtra(SoftEtherVpnService.EXTRA_MANUAL_IP, profile.manualIp)
      putExtra(SoftEtherVpnService.EXTRA_MANUAL_PREFIX, profile.manualPrefix)
      putExtra(SoftEtherVpnService.EXTRA_MANUAL_GATEWAY, profile.manualGateway)
      putExtra(SoftEtherVpnService.EXTRA_MANUAL_DNS1, profile.manualDns1)
      putExtra(SoftEtherVpnService.EXTRA_MANUAL_DNS2, profile.manualDns2)

      putExtra(SoftEtherVpnService.EXTRA_TUNNELCRACK, profile.tunnelCrackProtection)
    }
    // A foreground-service start obliges the service to call startForeground soon after, or the
    // system stops the app.
    startForegroundService(intent)
  }

  fun disconnect() {
    sendServiceAction(SoftEtherVpnService.ACTION_DISCONNECT)
  }

  fun pauseVpn() {
    sendServiceAction(SoftEtherVpnService.ACTION_PAUSE)
  }

  fun resumeVpn() {
    sendServiceAction(SoftEtherVpnService.ACTION_RESUME)
  }

  /**
   * Only the action is set, so the service has to act on whatever session it already holds.
   */
  private fun sendServiceAction(action: String) {
    val intent = Intent(this, SoftEtherVpnService::class.java).apply {
      this.action = action
    }
    startService(intent)
  }
}


/**
 * Root Compose state machine: configuration list, editor, about and VPN Gate screens plus dialogs for
 * delete, QR display and import/export results.
 */
@Composable
private fun AppRoot(
    profilesFlow: Flow<List<VpnProfile>>,
    versionName: String,
    onConnect: (VpnProfile) -> Unit,
    onDisconnect: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onSaveProfile: (VpnProfile) -> Unit,
    onDeleteProfile: (VpnProfile) -> Unit,
) {
    // Shows an empty list until the flow first emits. Collection pauses while the lifecycle is
    // below STARTED.
    val profileList by profilesFlow.collectAsStateWithLifecycle(emptyList())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Held with remember, so this state survives recomposition but not recreation of the activity,
    // such as on rotation.
    var screen by remember { mutableStateOf<Screen>(Screen.List) }
    var pendingDelete by remember { mutableStateOf<VpnProfile?>(null) }
    // Keeps the profile while the save picker is open, because the CreateDocument callback
    // receives only a Uri.
    var exportingProfile by remember { mutableStateOf<VpnProfile?>(null) }
    var qrShow by remember { mutableStateOf<QrShow?>(null) }
    var notice by remember { mutableStateOf<Notice?>(null) }

    // A null uri means the picker was cancelled. Parsing runs on IO inside runCatching, so any
    // exception becomes a failed Result and the notice is set back on the composition's scope.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val result =
                withContext(Dispatchers.IO) { runCatching { VpnConfigFile.parse(readText(context, uri)) } }
            notice = finishImport(context, onSaveProfile, result)
        }
    }

    // contents is null when the scan is cancelled. A scanned payload is decoded and then parsed
    // the same way as an imported file.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        scope.launch {
            val importResult =
                withContext(Dispatchers.IO) { runCatching { VpnConfigFile.parse(QrCode.decodePayload(contents)) } }
            notice = finishImport(context, onSaveProfile, importResult)
        }
    }

    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val profile = exportingProfile
            exportingProfile = null
            if (uri == null || profile == null) return@rememberLauncherForActivityResult
            scope.launch {
                // Serialization runs on the calling thread, and only the write moves to IO. Any
                // serializer warnings are appended below the saved message.
                val exportResult = VpnConfigFile.serialize(profile)
                val ok =
                    withContext(Dispatchers.IO) { runCatching { writeText(context, uri, exportResult.text) }.isSuccess }
                notice = if (ok) {
                    Notice(
                        context.getString(R.string.main_export_success_title),
                        buildString {
                            append(context.getString(R.string.main_export_saved, profile.displayName))
                            if (exportResult.warnings.isNotEmpty()) {
                                append("\n\n")
                                append(exportResult.warnings.joinToString("\n\n") { it.localized(context) })
                            }
                        },
                    )
                } else {
                    Notice(
                        context.getString(R.string.main_export_failed_title),
                        context.getString(R.string.main_export_failed_body),
                    )
                }
            }
        }

    val scanPrompt = stringResource(R.string.main_scan_prompt)
    // Keyed on the prompt so the options are rebuilt if the localized string changes.
    val scanOptions = remember(scanPrompt) {
        ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(scanPrompt)
            setBeepEnabled(false)
            setOrientationLocked(false)
        }
    }

    // Back from subscreen returns to list instead of leaving the app.
    BackHandler(enabled = screen !is Screen.List) { screen = Screen.List }

    // Binding current lets the Edit branch read its profile through a smart cast. Edit(null) opens
    // the editor for a new profile.
    when (val current = screen) {
        is Screen.List -> ConfigListScreen(
            profiles = profileList,
            onAdd = { screen = Screen.Edit(null) },
            onEdit = { screen = Screen.Edit(it) },
            onDelete = { pendingDelete = it },
            onConnect = onConnect,
            onExport = {
                exportingProfile = it
                exportLauncher.launch(suggestedFileName(it))
            },
            onShowQr = {
                val exportResult = VpnConfigFile.serialize(it)
                qrShow = QrShow(
                    name = it.displayName,
                    payload = QrCode.encodePayload(exportResult.text),
                    warning = exportResult.warnings.firstOrNull()?.localized(context),
                )
            },
            onImportFile = { importLauncher.launch(arrayOf("*/*")) },
            onScan = { scanLauncher.launch(scanOptions) },
            onDisconnect = onDisconnect,
            onPause = onPause,
            onResume = onResume,
            onAbout = { screen = Screen.About },
            onVpnGate = { screen = Screen.VpnGate },
        )
        is Screen.Edit -> ConfigEditScreen(
            initial = current.profile,
            onDone = { profile ->
                onSaveProfile(profile)
                screen = Screen.List
            },
            onBack = { screen = Screen.List },
        )
        is Screen.About -> AboutScreen(versionName) { screen = Screen.List }
        is Screen.VpnGate -> VpnGateScreen(
            { screen = Screen.List },
            { profile ->
                onConnect(profile)
                // After a VPN Gate connect is requested, the screen returns to the list.
                screen = Screen.List
            },
            { profile -> onSaveProfile(profile) },
        )
    }

    // Each dialog is shown while its state is non-null and is drawn over the current screen.
    // Dismissing a dialog sets its state back to null.
    pendingDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(stringResource(R.string.main_delete_title)) },
            text = { Text(stringResource(R.string.main_delete_body, profile.displayName)) },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteProfile(profile)
                    pendingDelete = null
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }

    qrShow?.let { share ->
        QrDialog(
            name = share.name,
            payload = share.payload,
            warning = share.warning,
            onDismiss = { qrShow = null },
        )
    }

    notice?.let { message ->
        AlertDialog(
            onDismissRequest = { notice = null },
            title = { Text(message.title) },
            text = { Text(message.body) },
            confirmButton = {
                TextButton(onClick = { notice = null }) { Text(stringResource(android.R.string.ok)) }
            },
        )
    }
}

/** Returns a notice dialog after import, whether it succeeded or failed. */
private fun finishImport(
    context: Context,
    onSave: (VpnProfile) -> Unit,
    result: Result<VpnConfigFile.ImportResult>,
): Notice? {
    // The return inside this inline lambda leaves finishImport itself, after the profile has been
    // saved.
    result.onSuccess {
        onSave(it.profile)
        return Notice(
            context.getString(R.string.main_import_success_title),
            buildString {
                append(context.getString(R.string.main_import_added, it.profile.displayName))
                if (it.warnings.isNotEmpty()) {
                    append("\n\n")
                    append(it.warnings.joinToString("\n\n") { warning -> warning.localized(context) })
                }
            },
        )
    }
    // The body prefers the localized error of a VpnConfigException, then the exception's message,
    // then a generic invalid-file text.
    return result.exceptionOrNull()?.let { error ->
        Notice(
            context.getString(R.string.main_import_failed_title),
            (error as? VpnConfigException)?.error?.localized(context)
                ?: error.message
                ?: context.getString(R.string.main_import_invalid),
        )
    }
}

private fun suggestedFileName(profile: VpnProfile): String {
    // Anything outside letters, digits, dot, underscore, space and hyphen becomes an underscore.
    // For example "Café/Office" becomes "Caf__Office", so the suggested name is "Caf__Office.vpn".
    val safe = profile.displayName.ifBlank { "configuration" }.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim()
    // The second guard covers a name that comes out blank after trimming.
    return (safe.ifBlank { "configuration" }) + ".vpn"
}

/**
 * A null stream makes error throw IllegalStateException, which the caller's runCatching turns into
 * a failed import. The whole file is read into memory and decoded as UTF-8.
 */
@Throws(FileNotFoundException::class)
private fun readText(context: Context, uri: Uri): String = context.contentResolver.openInputStream(uri)
    ?.use { it.readBytes().toString(Charsets.UTF_8) }
    ?: error("Could not open the file.")

@Throws(IOException::class)
private fun writeText(context: Context, uri: Uri, text: String) {
    // use closes the stream after writing, and a null stream throws IllegalStateException, which
    // the caller counts as a failed export.
    context.contentResolver.openOutputStream(uri)
        ?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        ?: error("Could not write the file.")
}

/**
 * payload is the QR-encoded config text, and warning holds only the first serializer warning, if
 * there is one.
 */
private data class QrShow(val name: String, val payload: String, val warning: String?)

/**
 * The title and body are already-localized strings ready for the notice dialog.
 */
private data class Notice(val title: String, val body: String)
