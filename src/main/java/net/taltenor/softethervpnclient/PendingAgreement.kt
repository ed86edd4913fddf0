package net.taltenor.softethervpnclient

// A relay waiting for the user's agreement, to connect to or (isImport) to save as a profile.
data class PendingAgreement(val server: VpnGateServer, val isImport: Boolean)
