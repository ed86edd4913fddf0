package net.taltenor.softethervpnclient

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SKELETON (base build only): replaced by the real About screen.
@Composable
fun AboutScreen(versionName: String, onBack: () -> Unit) {
    Text(versionName)
}
