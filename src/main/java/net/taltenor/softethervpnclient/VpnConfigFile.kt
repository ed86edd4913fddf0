/*
 * Converts between SoftEther client connection-setting text and VpnProfile objects in both
 * directions. On import, parse runs parseCfg to build a tree of CfgFolder nodes, then reads typed
 * values from the ClientOption and ClientAuth folders, decoding escaped strings with cfgDecodeStr
 * and "$"-or-Base64 byte fields. Where a value can be repaired, it adds a warning rather than
 * failing. On export, serialize appends lines through the StringBuilder helpers, which escape
 * strings with cfgEncodeStr and Base64-encode bytes, producing text that parseCfg can read back.
 * Password fields go through hashPassword (a SHA-0 digest) or the RC4-based
 * encryptPlainPassword/decryptPlainPassword pair, both built on local primitives. The object holds
 * no mutable state, and each call builds its own tree or buffer.
 */
package net.taltenor.softethervpnclient

import java.io.ByteArrayOutputStream

/**
 * Reads/writes native SoftEther VPN Client connection-configuration files (`.vpn`, CFG text
 * format).
 *
 * Import maps the first-level `ClientOption` / `ClientAuth` folders onto a [VpnProfile];
 * certificate and smart-card auth are imported as password auth with a warning, and a
 * MaxConnection above 3 is lowered with a warning. Export writes a fixed set of client options
 * and cannot include certificates.
 */
object VpnConfigFile {

    /**
     * Profile built from the file, plus every non-fatal problem met while reading it, in the order
     * found.
     */
    data class ImportResult(
        val profile: VpnProfile,
        val warnings: List<VpnConfigWarning>,
    )

    /**
     * Exported file text, plus warnings for settings the text could not carry, such as certificate
     * auth.
     */
    data class SerializeResult(
        val text: String,
        val warnings: List<VpnConfigWarning>,
    )

    /**
     * Length in bytes of the digest sha0 returns; on import, a HashedPassword of any other length
     * counts as missing.
     */
    private const val SHA1_SIZE = 20

    // RC4 key SoftEther uses for "plain password" auth: the first 8 bytes of "EncryptPassword".
    private val PLAIN_PW_KEY: ByteArray =
        "EncryptPassword".toByteArray(Charsets.US_ASCII).copyOfRange(0, 8)

    /**
     * Numeric AuthType codes as stored in the file; parse and serialize both map these to and from
     * AuthMethod, so the two sides must change together.
     */
    private const val FILE_AUTH_ANONYMOUS = 0
    private const val FILE_AUTH_PASSWORD = 1
    private const val FILE_AUTH_PLAIN = 2
    private const val FILE_AUTH_CERT = 3
    private const val FILE_AUTH_SECURE = 4

    /**
     * Every header line starts with '#', which parseCfg skips; trimIndent drops the blank first
     * and last lines, so the appended newline leaves one empty line before the root declaration.
     */
    private val HEADER = """
        # SoftEther VPN Client Connection Setting File
        #
        # Exported by Rammbock Free (SoftEther VPN client for Android).
        # This file can be edited with a text editor and imported into a
        # SoftEther VPN Client.

    """.trimIndent() + "\n"

    /**
     * Throws VpnConfigException when the root folder, ClientOption or a non-blank Hostname is
     * absent; other gaps fall back to defaults and may add a warning, and a missing ClientAuth
     * folder yields anonymous auth.
     */
    fun parse(text: String): ImportResult {
        val root = parseCfg(text).folder("root")
            ?: throw VpnConfigException(VpnConfigError.NoRootSection)
        val option = root.folder("ClientOption")
            ?: throw VpnConfigException(VpnConfigError.MissingClientOption)
        val auth = root.folder("ClientAuth")
        val warnings = mutableListOf<VpnConfigWarning>()

        // Anything from the first '/' on is dropped, so a Hostname of "h/x" becomes "h".
        val host = option.str("Hostname").orEmpty().substringBefore('/').trim()
        if (host.isBlank()) throw VpnConfigException(VpnConfigError.NoHostname)
        // Port defaults to 443 and is clamped into 1..65535, so 0 becomes 1 and 70000 becomes
        // 65535.
        val port = (option.int("Port") ?: 443L).toInt().coerceIn(1, 65535)
        val hub = option.str("HubName").orEmpty().trim().ifBlank { "VPN" }
        val accountName = option.str("AccountName").orEmpty().ifBlank { host }
        // MaxConnection is clamped to 1..32, then capped at 3: a file value of 8 gives 3 plus
        // MaxConnectionLowered(8, 3), while 0 silently becomes 1.
        val declaredMaxConnection = (option.int("MaxConnection") ?: 1L).toInt().coerceIn(1, 32)
        val maxConnection = declaredMaxConnection.coerceAtMost(3)
        if (declaredMaxConnection > 3) {
            warnings += VpnConfigWarning.MaxConnectionLowered(declaredMaxConnection, 3)
        }
        // bool() yields true only for the text "true", so UDP acceleration is on when
        // NoUdpAcceleration exists with any other value, and off when the key is absent.
        val udpAcceleration = option.bool("NoUdpAcceleration") == false

        var authMethod = AuthMethod.PASSWORD
        var password = ""
        var hashedPasswordB64 = ""
        val username = auth?.str("Username").orEmpty()
        // A missing ClientAuth folder or AuthType key falls back to anonymous.
        val authType = auth?.int("AuthType")?.toInt() ?: FILE_AUTH_ANONYMOUS
        when (authType) {
            FILE_AUTH_ANONYMOUS -> authMethod = AuthMethod.ANONYMOUS
            FILE_AUTH_PASSWORD -> {
                authMethod = AuthMethod.PASSWORD
                // The stored digest is kept Base64-encoded so serialize can write it back without
                // the password, which stays empty.
                val hp = auth?.bytes("HashedPassword")
                if (hp != null && hp.size == SHA1_SIZE) {
                    // An all-zero hash means the password was erased from the file.
                    if (hp.any { it.toInt() != 0 }) {
                        hashedPasswordB64 = b64encode(hp)
                    } else {
                        warnings += VpnConfigWarning.PasswordErased
                    }
                } else {
                    warnings += VpnConfigWarning.PasswordMissing
                }
            }
            FILE_AUTH_PLAIN -> {
                authMethod = AuthMethod.PLAIN_PASSWORD
                // The RC4-decrypted bytes are read as UTF-8; an absent EncryptedPassword gives an
                // empty password with no warning.
                password = auth?.bytes("EncryptedPassword")?.let(::decryptPlainPassword).orEmpty()
            }
            // Certificate and smart-card files become password auth with empty credentials; only
            // the warning records the change.
            FILE_AUTH_CERT -> {
                authMethod = AuthMethod.PASSWORD
                warnings += VpnConfigWarning.CertificateAuthImport
            }
            FILE_AUTH_SECURE -> {
                authMethod = AuthMethod.PASSWORD
                warnings += VpnConfigWarning.SecureDeviceAuthImport
            }
            else -> warnings += VpnConfigWarning.UnknownAuthType(authType)
        }

        // Fields not set by the branches above keep their empty defaults; the file's Username is
        // kept for every auth type, anonymous included.
        val profile = VpnProfile(
            name = accountName,
            host = host,
            port = port,
            hub = hub,
            username = username,
            password = password,
            hashedPasswordB64 = hashedPasswordB64,
            authMethod = authMethod,
            maxConnection = maxConnection,
            udpAcceleration = udpAcceleration,
        )
        return ImportResult(profile, warnings)
    }

    /**
     * Writes the root folder's timestamps and flags, then ClientAuth, then ClientOption, with one
     * tab per folder level; options such as proxy settings are constants, not taken from the
     * profile.
     */
    fun serialize(p: VpnProfile): SerializeResult {
        val warnings = mutableListOf<VpnConfigWarning>()
        val sb = StringBuilder(HEADER)
        sb.append("declare root\n{\n")
        sb.addBool(1, "CheckServerCert", false)
        sb.addUint64(1, "CreateDateTime", 0)
        sb.addUint64(1, "LastConnectDateTime", 0)
        sb.addBool(1, "StartupAccount", false)
        sb.addUint64(1, "UpdateDateTime", 0)
        sb.append('\n')

        sb.append("\tdeclare ClientAuth\n\t{\n")
        // This when is an expression over the enum, so a new AuthMethod value fails to compile
        // until it gets a code here.
        sb.addUint(2, "AuthType", when (p.authMethod) {
            AuthMethod.ANONYMOUS -> FILE_AUTH_ANONYMOUS
            AuthMethod.PASSWORD -> FILE_AUTH_PASSWORD
            AuthMethod.PLAIN_PASSWORD -> FILE_AUTH_PLAIN
            AuthMethod.CERTIFICATE -> FILE_AUTH_CERT
            AuthMethod.SMART_CARD -> FILE_AUTH_SECURE
        }.toLong())
        when (p.authMethod) {
            AuthMethod.ANONYMOUS -> Unit
            // A hash kept from import is written back unchanged; otherwise one is computed from
            // the username and plain password through hashPassword.
            AuthMethod.PASSWORD -> sb.addByte(
                2,
                "HashedPassword",
                if (p.hashedPasswordB64.isNotBlank()) {
                    b64decode(p.hashedPasswordB64)
                } else {
                    hashPassword(p.username, p.password)
                },
            )
            AuthMethod.PLAIN_PASSWORD -> sb.addByte(2, "EncryptedPassword", encryptPlainPassword(p.password))
            // Only AuthType and Username are written for these methods, and the caller gets a
            // warning.
            AuthMethod.CERTIFICATE, AuthMethod.SMART_CARD -> {
                warnings += VpnConfigWarning.CertificateNotExportable
            }
        }
        sb.addStr(2, "Username", p.username)
        sb.append("\t}\n")

        sb.append("\tdeclare ClientOption\n\t{\n")
        // A blank name falls back to the host, matching how parse fills AccountName.
        sb.addStr(2, "AccountName", p.name.ifBlank { p.host })
        sb.addUint(2, "AdditionalConnectionInterval", 1)
        sb.addUint(2, "ConnectionDisconnectSpan", 0)
        sb.addStr(2, "DeviceName", "VPN")
        sb.addBool(2, "DisableQoS", false)
        sb.addBool(2, "HalfConnection", false)
        sb.addBool(2, "HideNicInfoWindow", false)
        sb.addBool(2, "HideStatusWindow", false)
        sb.addStr(2, "Hostname", p.host)
        sb.addStr(2, "HubName", p.hub)
        sb.addUint(2, "MaxConnection", p.maxConnection.toLong())
        sb.addBool(2, "NoRoutingTracking", true)
        sb.addBool(2, "NoTls1", false)
        sb.addBool(2, "NoUdpAcceleration", !p.udpAcceleration)
        // 4294967295 is 2^32 - 1, the largest unsigned 32-bit value.
        sb.addUint(2, "NumRetry", 4_294_967_295L)
        sb.addUint(2, "Port", p.port.toLong())
        sb.addUint(2, "PortUDP", 0)
        sb.addStr(2, "ProxyName", "")
        // An empty array is written as a lone "$", which bytes() reads back as an empty array.
        sb.addByte(2, "ProxyPassword", ByteArray(0))
        sb.addUint(2, "ProxyPort", 0)
        sb.addUint(2, "ProxyType", 0)
        sb.addStr(2, "ProxyUsername", "")
        sb.addBool(2, "RequireBridgeRoutingMode", false)
        sb.addBool(2, "RequireMonitorMode", false)
        sb.addUint(2, "RetryInterval", 15)
        sb.addBool(2, "UseCompress", false)
        sb.addBool(2, "UseEncrypt", true)
        sb.append("\t}\n")
        sb.append("}\n")
        return SerializeResult(sb.toString(), warnings)
    }

    /**
     * Node of the parsed tree: values holds raw, still-escaped text per key and folders holds
     * children, both in file order. Lookups ignore case and take the first match, and the typed
     * getters convert on read, so the type word in the file plays no part.
     */
    class CfgFolder {
        val values = LinkedHashMap<String, String>()
        val folders = LinkedHashMap<String, CfgFolder>()

        fun folder(name: String): CfgFolder? =
            folders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        private fun raw(name: String): String? =
            values.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        fun str(name: String): String? = raw(name)?.let(::cfgDecodeStr)
        /**
         * Null for a missing key or for text that is not a whole decimal Long.
         */
        fun int(name: String): Long? = raw(name)?.trim()?.toLongOrNull()
        fun bool(name: String): Boolean? = raw(name)?.trim()?.equals("true", ignoreCase = true)
        /**
         * "$" means an empty array; any other text goes to the MIME Base64 decoder, which skips
         * line separators and other characters outside the Base64 alphabet.
         */
        fun bytes(name: String): ByteArray? =
            raw(name)?.let { if (it == "$") ByteArray(0) else b64decode(it) }
    }

    /**
     * Walks lines with a stack whose last entry receives values: a declare pushes a new child of
     * the current top and '}' pops it, with the '{' either on the declare line or on its own line
     * after it. Blank and '#' lines are skipped, a '}' at top level is ignored, and a repeated
     * folder or key name replaces the earlier one.
     */
    internal fun parseCfg(text: String): CfgFolder {
        val root = CfgFolder()
        val stack = ArrayDeque<CfgFolder>().apply { addLast(root) }
        // Folder name from a "declare X" line whose "{" follows on a later line.
        var pending: String? = null
        for (line in text.lineSequence()) {
            val s = line.trim()
            if (s.isEmpty() || s.startsWith("#")) continue
            if (s == "{") {
                val name = pending
                if (name != null) stack.addLast(CfgFolder().also { stack.last().folders[name] = it })
                pending = null
                continue
            }
            if (s == "}") {
                if (stack.size > 1) stack.removeLast()
                pending = null
                continue
            }
            if (s.startsWith("declare")) {
                val content = s.removePrefix("declare").trim()
                if (content.endsWith("{")) {
                    val name = content.removeSuffix("{").trim()
                    stack.addLast(CfgFolder().also { stack.last().folders[name] = it })
                } else {
                    pending = content
                }
                continue
            }
            // "<type> <name> <value>"
            val parts = s.split(Regex("\\s+"), limit = 3)
            if (parts.size >= 2) {
                stack.last().values[parts[1]] = if (parts.size == 3) parts[2] else ""
            }
        }
        return root
    }

    private fun indent(sb: StringBuilder, tabs: Int) {
        repeat(tabs) { sb.append('\t') }
    }

    private fun StringBuilder.addBool(tabs: Int, name: String, v: Boolean) {
        indent(this, tabs); append("bool ").append(name).append(' ').append(if (v) "true" else "false").append('\n')
    }

    private fun StringBuilder.addUint(tabs: Int, name: String, v: Long) {
        indent(this, tabs); append("uint ").append(name).append(' ').append(v).append('\n')
    }

    private fun StringBuilder.addUint64(tabs: Int, name: String, v: Long) {
        indent(this, tabs); append("uint64 ").append(name).append(' ').append(v).append('\n')
    }

    private fun StringBuilder.addStr(tabs: Int, name: String, v: String) {
        indent(this, tabs); append("string ").append(name).append(' ').append(cfgEncodeStr(v)).append('\n')
    }

    /**
     * Base64 of an empty array is empty text, so a lone "$" stands in for it, as with strings.
     */
    private fun StringBuilder.addByte(tabs: Int, name: String, v: ByteArray) {
        indent(this, tabs)
        append("byte ").append(name).append(' ').append(if (v.isEmpty()) "$" else b64encode(v)).append('\n')
    }

    // Control characters, space and '$' are written as "$XX"; an empty string is a lone "$".
    internal fun cfgEncodeStr(s: String): String {
        if (s.isEmpty()) return "$"
        val out = ByteArrayOutputStream()
        // Escaping works on UTF-8 bytes and leaves bytes 0x80 and above alone, so multi-byte
        // characters pass through; "a b$" becomes "a$20b$24".
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            if (c <= 0x1f || c == 0x20 || c == 0x24) {
                out.write('$'.code)
                out.write("%02X".format(c).toByteArray(Charsets.US_ASCII))
            } else {
                out.write(c)
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Inverse of cfgEncodeStr: '$' plus two hex digits becomes that byte, and a '$' without them
     * is kept, so "$2" stays "$2" while "a$20b" becomes "a b". The bytes are then read as UTF-8.
     */
    internal fun cfgDecodeStr(v: String): String {
        if (v == "$") return ""
        val b = v.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < b.size) {
            val c = b[i].toInt() and 0xff
            if (c == '$'.code && i + 2 < b.size && b[i + 1].isHex() && b[i + 2].isHex()) {
                out.write((b[i + 1].hexVal() shl 4) or b[i + 2].hexVal())
                i += 3
            } else {
                out.write(c)
                i++
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    // SHA-0 over the password followed by the upper-cased username.
    internal fun hashPassword(username: String, password: String): ByteArray {
        // For username "ab" and password "pw", the digest input is the bytes of "pwAB".
        val input = password.toByteArray(Charsets.UTF_8) + username.uppercase().toByteArray(Charsets.UTF_8)
        return sha0(input)
    }

    /**
     * RC4 is symmetric, so encryption and decryption both call rc4 with the same key; the output
     * has as many bytes as the UTF-8 input.
     */
    internal fun encryptPlainPassword(password: String): ByteArray =
        rc4(PLAIN_PW_KEY, password.toByteArray(Charsets.UTF_8))

    internal fun decryptPlainPassword(enc: ByteArray): String =
        String(rc4(PLAIN_PW_KEY, enc), Charsets.UTF_8)

    /**
     * Byte-exact SHA-0 (FIPS 180-0): identical to SHA-1 but WITHOUT the message-schedule
     * rotate-left-1 step.
     */
    internal fun sha0(msg: ByteArray): ByteArray {
        val bitLen = msg.size.toLong() * 8L
        // Pads to a multiple of 64: message, one 0x80 byte, zeros, then 8 length bytes. A 3-byte
        // message gives 4 + (116 % 64 = 52) + 8 = 64; a 56-byte one gives 57 + 63 + 8 = 128.
        val padded = ByteArray((msg.size + 1 + ((120 - (msg.size + 1) % 64) % 64)) + 8)
        System.arraycopy(msg, 0, padded, 0, msg.size)
        padded[msg.size] = 0x80.toByte()
        // The bit length goes into the last 8 bytes big-endian, lowest byte last.
        for (k in 0..7) padded[padded.size - 1 - k] = ((bitLen ushr (8 * k)) and 0xffL).toInt().toByte()

        // Hex constants above 0x7fffffff do not fit an Int literal, so those starting values are
        // written as their negative equivalents.
        var h0 = 0x67452301; var h1 = -0x10325477; var h2 = -0x67452302
        var h3 = 0x10325476; var h4 = -0x3c2d1e10
        val w = IntArray(80)
        var i = 0
        // One 64-byte block per pass, loaded as 16 big-endian words.
        while (i < padded.size) {
            for (t in 0..15) {
                val j = i + t * 4
                w[t] = ((padded[j].toInt() and 0xff) shl 24) or ((padded[j + 1].toInt() and 0xff) shl 16) or
                    ((padded[j + 2].toInt() and 0xff) shl 8) or (padded[j + 3].toInt() and 0xff)
            }
            // This expansion is where the algorithm departs from SHA-1; adding a one-bit left
            // rotation here would change every password hash.
            for (t in 16..79) w[t] = w[t - 3] xor w[t - 8] xor w[t - 14] xor w[t - 16]
            var a = h0; var b = h1; var c = h2; var d = h3; var e = h4
            for (t in 0..79) {
                val f: Int
                val k: Int
                when {
                    t < 20 -> { f = (b and c) or (b.inv() and d); k = 0x5a827999 }
                    t < 40 -> { f = b xor c xor d; k = 0x6ed9eba1 }
                    t < 60 -> { f = (b and c) or (b and d) or (c and d); k = -0x70e44324 }
                    else -> { f = b xor c xor d; k = -0x359d3e2a }
                }
                // Int addition wraps around, giving the arithmetic modulo 2^32 without masking.
                val temp = rotl(a, 5) + f + e + k + w[t]
                e = d; d = c; c = rotl(b, 30); b = a; a = temp
            }
            h0 += a; h1 += b; h2 += c; h3 += d; h4 += e
            i += 64
        }
        val out = ByteArray(SHA1_SIZE)
        intToBe(h0, out, 0); intToBe(h1, out, 4); intToBe(h2, out, 8)
        intToBe(h3, out, 12); intToBe(h4, out, 16)
        return out
    }

    private fun intToBe(v: Int, out: ByteArray, off: Int) {
        out[off] = (v ushr 24).toByte(); out[off + 1] = (v ushr 16).toByte()
        out[off + 2] = (v ushr 8).toByte(); out[off + 3] = v.toByte()
    }

    private fun rotl(x: Int, n: Int): Int = (x shl n) or (x ushr (32 - n))

    /**
     * The key schedule permutes 0..255 using the key bytes repeated cyclically, then each data
     * byte is XORed with the next keystream byte; the key must be non-empty because its length is
     * the divisor.
     */
    internal fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0..255) {
            j = (j + s[i] + (key[i % key.size].toInt() and 0xff)) and 0xff
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
        val out = ByteArray(data.size)
        var x = 0
        var y = 0
        for (idx in data.indices) {
            x = (x + 1) and 0xff
            y = (y + s[x]) and 0xff
            val t = s[x]; s[x] = s[y]; s[y] = t
            val k = s[(s[x] + s[y]) and 0xff].toByte()
            out[idx] = (k.toInt() xor data[idx].toInt()).toByte()
        }
        return out
    }

    private fun b64encode(b: ByteArray): String = java.util.Base64.getEncoder().encodeToString(b)
    private fun b64decode(s: String): ByteArray = java.util.Base64.getMimeDecoder().decode(s)

    /**
     * Negative bytes turn into chars above the ASCII range, so they never count as hex digits.
     */
    private fun Byte.isHex(): Boolean = toInt().toChar().let { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    /**
     * Call only after isHex, since the last branch assumes 'A'..'F'; subtracting from a Byte
     * yields an Int, so 'c' gives 12.
     */
    private fun Byte.hexVal(): Int = when (toInt().toChar()) {
        in '0'..'9' -> this - '0'.code.toByte()
        in 'a'..'f' -> this - 'a'.code.toByte() + 10
        else -> this - 'A'.code.toByte() + 10
    }
}
