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

class MainActivity : ComponentActivity() {

  lateinit var repo: ProfileRepository
    private set

  private var pendingProfile: VpnProfile? = null

  /**
   * Registered as a property initializer so it exists before the activity is started, as the
   * Activity Result API requires. The held profile is cleared on every result, so declining
   * consent drops the connection request.
   */
  private val prepareLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    if (result.resultCode == Activity.RESULT_OK) {
      pendingProfile?.let { startVpn(it) }
    }
    pendingProfile = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    repo = ProfileRepository(this)

    // Both migrations run in one coroutine, so the encryption migration starts only after the
    // legacy one finishes.
    lifecycleScope.launch {
      repo.migrateLegacyIfNeeded()
      repo.migrateEncryptionIfNeeded()
    }

    val appVersion = runCatching {
      // API 33 added the PackageInfoFlags overload; older releases only have the int-flags
      // version. A failed lookup or a null versionName shows an em dash instead.
      val pi = if (Build.VERSION.SDK_INT >= 33) {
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
            SmartCardNfcHost(activity = this@MainActivity)
          }
        }
      }
    }
  }

  fun connect(profile: VpnProfile) {
    // prepare returns null when this app already holds VPN consent. Otherwise the consent screen
    // must finish first, and the profile waits in pendingProfile.
    val prepareIntent = VpnService.prepare(this)
    if (prepareIntent != null) {
      pendingProfile = profile
      prepareLauncher.launch(prepareIntent)
      return
    }
    startVpn(profile)
  }

  private fun startVpn(profile: VpnProfile) {
    // Extra keys are plain strings with no shared constants, so the receiving side must use the
    // same spellings.
    val intent = Intent(this, SoftEtherVpnService::class.java).apply {
      action = "net.taltenor.softethervpnclient.CONNECT"

      putExtra("id", profile.id)
      putExtra("name", profile.displayName)
      putExtra("host", profile.host)
      putExtra("port", profile.port)
      putExtra("hub", profile.hub)
      putExtra("user", profile.username)
      putExtra("pass", profile.password)
      putExtra("hashedPass", profile.hashedPasswordB64)
      putExtra("authMethod", profile.authMethod.name)
      putExtra("certAlias", profile.certAlias)
      putExtra("smartCardCert", profile.smartCardCertB64)
      putExtra("autoReconnect", profile.autoReconnect)

      putExtra("udpAcceleration", profile.udpAcceleration)
      putExtra("maxConnection", profile.maxConnection)
      putExtra("dualConnection", profile.dualConnection)
      putExtra("secondPort", profile.secondPort)

      putExtra("useManualIp", profile.useManualIp)
      putExtra("manualIp", profile.manualIp)
      putExtra("manualPrefix", profile.manualPrefix)
      putExtra("manualGateway", profile.manualGateway)
      putExtra("manualDns1", profile.manualDns1)
      putExtra("manualDns2", profile.manualDns2)

      putExtra("tunnelCrack", profile.tunnelCrackProtection)
    }
    // A service started this way has to call startForeground soon after, or the system stops the
    // app.
    startForegroundService(intent)
  }

  fun disconnect() {
    sendServiceAction("net.taltenor.softethervpnclient.DISCONNECT")
  }

  fun pauseVpn() {
    sendServiceAction("net.taltenor.softethervpnclient.PAUSE")
  }

  fun resumeVpn() {
    sendServiceAction("net.taltenor.softethervpnclient.RESUME")
  }

  private fun sendServiceAction(action: String) {
    val intent = Intent(this, SoftEtherVpnService::class.java).apply {
      this.action = action
    }
    startService(intent)
  }
}
