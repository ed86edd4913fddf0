package net.taltenor.softethervpnclient

// One line of the in-app diagnostic log.
data class LogEntry(val time: String, val level: LogLevel, val message: String) {
    override fun toString(): String {
        // Level tags are four characters wide so the messages line up.
        val tag = when (level) {
            LogLevel.INFO -> "INFO"
            LogLevel.WARN -> "WARN"
            LogLevel.ERROR -> "ERR "
        }
        // Produces "<time>  [WARN] <message>", with two spaces after the time.
        return "$time  [$tag] $message"
    }
}
