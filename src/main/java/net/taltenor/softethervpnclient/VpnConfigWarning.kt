package net.taltenor.softethervpnclient

/**
 * Something about an imported setting needs the user to look at it rather than be
 * applied silently.
 */
sealed interface VpnConfigWarning {
    /** A password authentication entry that had no password. */
    data object PasswordMissing : VpnConfigWarning

    /** A password authentication entry whose value was erased. */
    data object PasswordErased : VpnConfigWarning

    /** More connections were requested than this client will open. */
    data class MaxConnectionLowered(
        val requested: Int,
        val limit: Int,
    ) : VpnConfigWarning

    /** A certificate that the export marked as not being allowed out. */
    data object CertificateNotExportable : VpnConfigWarning

    /** An authentication type this client has no way to express. */
    data class UnknownAuthType(val type: Int) : VpnConfigWarning

    /** The file asked for certificate authentication. */
    data object CertificateAuthImport : VpnConfigWarning

    /** The file asked for a Secure Device (PKCS#11) credential. */
    data object SecureDeviceAuthImport : VpnConfigWarning
}
