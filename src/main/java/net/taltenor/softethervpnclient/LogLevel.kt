package net.taltenor.softethervpnclient

// Severity of a diagnostic log line.
enum class LogLevel { INFO, WARN, ERROR }
