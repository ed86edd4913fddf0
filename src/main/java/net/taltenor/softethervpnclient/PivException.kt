package net.taltenor.softethervpnclient

/** A PIV card answer other than success (status word 9000). */
class PivException(message: String) : Exception(message)
