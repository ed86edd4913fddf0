package net.taltenor.softethervpnclient

// SKELETON (base build only).
class PivException(message: String) : Exception(message)
