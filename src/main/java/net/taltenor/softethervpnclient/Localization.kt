/*
 * Maps each auth method, import warning and import error to a string resource and resolves it
 * through the given Context, so the text follows the app's locale. Each when has no else branch,
 * so a new case must be mapped here before the code compiles.
 */
package net.taltenor.softethervpnclient

import android.content.Context

// Human-readable, localized names for the auth methods, import warnings and import errors.
val AuthMethod.titleRes: Int
    get() = when (this) {
        // CERTIFICATE and SMART_CARD share nativeCode 2 but still get separate titles here.
        AuthMethod.PASSWORD -> R.string.auth_password
        AuthMethod.PLAIN_PASSWORD -> R.string.auth_radius_nt
        AuthMethod.ANONYMOUS -> R.string.auth_anonymous
        AuthMethod.CERTIFICATE -> R.string.auth_certificate
        AuthMethod.SMART_CARD -> R.string.auth_smart_card
    }

/**
 * Only the two warnings matched with is carry values, which are passed as format arguments; the
 * rest are matched directly and take none.
 */
fun VpnConfigWarning.localized(context: Context): String = when (this) {
    is VpnConfigWarning.MaxConnectionLowered ->
        context.getString(R.string.vpnfile_warn_max_connection, requested, limit)

    is VpnConfigWarning.UnknownAuthType ->
        context.getString(R.string.vpnfile_warn_unknown_auth, type)

    VpnConfigWarning.PasswordMissing -> context.getString(R.string.vpnfile_warn_password_missing)
    VpnConfigWarning.PasswordErased -> context.getString(R.string.vpnfile_warn_password_erased)
    VpnConfigWarning.CertificateAuthImport -> context.getString(R.string.vpnfile_warn_certificate_import)
    VpnConfigWarning.SecureDeviceAuthImport -> context.getString(R.string.vpnfile_warn_secure_device_import)
    VpnConfigWarning.CertificateNotExportable -> context.getString(R.string.vpnfile_warn_certificate_export)
}

/**
 * No error takes arguments, so the when only picks the resource id for a single getString call.
 */
fun VpnConfigError.localized(context: Context): String =
    context.getString(
        when (this) {
            VpnConfigError.NoRootSection -> R.string.vpnfile_error_no_root
            VpnConfigError.MissingClientOption -> R.string.vpnfile_error_no_client_option
            VpnConfigError.NoHostname -> R.string.vpnfile_error_no_hostname
        }
    )
