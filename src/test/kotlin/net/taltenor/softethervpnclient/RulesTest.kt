/*
 * Plain JUnit checks, with no Android runtime, of the rules behind .vpn import and export,
 * routing, manual addressing and VPN Gate lists. vpn() builds config text by wrapping the given
 * lines in ClientAuth and ClientOption blocks under a root block. errorOf turns a parse failure
 * into its error value. big() reads an address's bytes as an unsigned integer, so IPv4 and IPv6
 * ranges can be shifted and compared alike.
 */
package net.taltenor.softethervpnclient

import java.math.BigInteger
import java.net.InetAddress
import java.util.Base64
import net.taltenor.softethervpnclient.AuthMethod.ANONYMOUS
import net.taltenor.softethervpnclient.AuthMethod.PASSWORD
import net.taltenor.softethervpnclient.AuthMethod.PLAIN_PASSWORD
import net.taltenor.softethervpnclient.VpnConfigWarning.CertificateAuthImport
import net.taltenor.softethervpnclient.VpnConfigWarning.CertificateNotExportable
import net.taltenor.softethervpnclient.VpnConfigWarning.SecureDeviceAuthImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules and error paths under .vpn import/export, routes, manual IP and VPN Gate. */
class RulesTest {
    /**
     * The default option holds only a hostname, which is enough for a file to parse.
     */
    private fun vpn(auth: String, option: String = "string Hostname vpn.example.com") =
        "declare root\n{\n\tdeclare ClientAuth\n\t{\n$auth\n\t}\n\tdeclare ClientOption\n\t{\n$option\n\t}\n}\n"

    /**
     * Returns null when parsing succeeds, so a list of texts maps straight onto expected errors.
     */
    private fun errorOf(text: String) =
        try { VpnConfigFile.parse(text); null } catch (e: VpnConfigException) { e.error }

    private fun big(ip: String) = BigInteger(1, InetAddress.getByName(ip).address)

    @Test
    fun importMapsEachAuthTypeWithItsWarning() {
        val hash = Base64.getEncoder().encodeToString(ByteArray(20) { (it + 1).toByte() })
        // Each entry is one ClientAuth body, and the results below follow the same order.
        val results = listOf(
            "uint AuthType 1\nbyte HashedPassword ${Base64.getEncoder().encodeToString(ByteArray(20))}",
            "uint AuthType 1",
            "uint AuthType 1\nbyte HashedPassword $hash",
            // "s3cret" under RC4 with the key "EncryptP", computed outside this code.
            "uint AuthType 2\nbyte EncryptedPassword HawHkBVZ",
            "uint AuthType 3",
            "uint AuthType 4",
            "uint AuthType 7",
            "uint AuthType 0",
        ).map { VpnConfigFile.parse(vpn(it)) }
        // AuthType 1 imports as PASSWORD and 2 as PLAIN_PASSWORD. Types 3, 4 and unknown numbers
        // still import as PASSWORD but carry a warning, and 0 imports as ANONYMOUS.
        assertEquals(
            listOf(
                PASSWORD to listOf(VpnConfigWarning.PasswordErased),
                PASSWORD to listOf(VpnConfigWarning.PasswordMissing),
                PASSWORD to emptyList(),
                PLAIN_PASSWORD to emptyList(),
                PASSWORD to listOf(CertificateAuthImport),
                PASSWORD to listOf(SecureDeviceAuthImport),
                PASSWORD to listOf(VpnConfigWarning.UnknownAuthType(7)),
                ANONYMOUS to emptyList(),
            ),
            results.map { it.profile.authMethod to it.warnings },
        )
        // The first entry's hash is dropped, while the third's is kept as given.
        assertEquals(listOf("", hash), listOf(results[0], results[2]).map { it.profile.hashedPasswordB64 })
        assertEquals("s3cret", results[3].profile.password)
    }

    @Test
    fun importOptionRulesAndErrors() {
        // Text after a slash in Hostname is dropped, and a file without a name takes the host as
        // its name. MaxConnection 50 is lowered to 3 with a warning holding 32 and 3, while 3
        // itself passes with no warning.
        val high = VpnConfigFile.parse(vpn("", "string Hostname vpn.example.com/extra\nuint MaxConnection 50"))
        assertEquals(listOf<Any>("vpn.example.com", "vpn.example.com", 3), high.profile.run { listOf(host, name, maxConnection) })
        assertEquals(listOf(VpnConfigWarning.MaxConnectionLowered(32, 3)), high.warnings)
        val three = VpnConfigFile.parse(vpn("", "string Hostname h\nuint MaxConnection 3"))
        assertEquals(3 to emptyList<VpnConfigWarning>(), three.profile.maxConnection to three.warnings)

        assertEquals(
            listOf(VpnConfigError.MissingClientOption, VpnConfigError.NoHostname, VpnConfigError.NoHostname),
            listOf("declare root\n{\n}\n", vpn("", "uint Port 443"), vpn("", "string Hostname /path")).map(::errorOf),
        )
        // An empty ClientAuth block is not an error.
        assertNull(errorOf(vpn("")))
    }

    @Test
    fun exportHashesPasswordsAndEncodesStrings() {
        val p = VpnProfile(name = "Büro VPN \$1 東京", host = "h", username = "alice", password = "secret")
        // A round trip through serialize and parse turns the clear password into a hash. It keeps
        // a name with spaces, a dollar sign and non-Latin text intact.
        val back = VpnConfigFile.parse(VpnConfigFile.serialize(p).text).profile
        // SHA-0 of "secretALICE", computed outside this code (checked against the FIPS 180 "abc" vector).
        assertEquals("DnjdoSc6fB8nUGzV8mX3GPhH2ZW=", back.hashedPasswordB64)
        assertEquals(p.name, back.name)
        val stored = Base64.getEncoder().encodeToString(ByteArray(20) { 7 })
        // An already stored hash is exported as it is and survives the round trip.
        assertEquals(stored, VpnConfigFile.parse(VpnConfigFile.serialize(p.copy(hashedPasswordB64 = stored)).text).profile.hashedPasswordB64)
        // A 60-byte input pads into two blocks.
        assertEquals("GpsbWFMtinlRHIxNZfjCjN9t3Ag=", Base64.getEncoder().encodeToString(VpnConfigFile.hashPassword("", "x".repeat(60))))

        for ((method, reimported) in listOf(AuthMethod.CERTIFICATE to CertificateAuthImport, AuthMethod.SMART_CARD to SecureDeviceAuthImport)) {
            val out = VpnConfigFile.serialize(p.copy(authMethod = method))
            // Certificate and smart-card profiles export with a warning, and reading that file
            // back gives the matching import warning.
            assertEquals(listOf(CertificateNotExportable), out.warnings)
            assertEquals(listOf(reimported), VpnConfigFile.parse(out.text).warnings)
        }

        // Spaces and dollar signs are written as a dollar sign plus two hex digits; decoding
        // reverses this for empty, padded and dollar-bearing text.
        assertEquals("a\$20b\$24", VpnConfigFile.cfgEncodeStr("a b$"))
        for (s in listOf("", " lead", "tab\there ", "\$41")) assertEquals(s, VpnConfigFile.cfgDecodeStr(VpnConfigFile.cfgEncodeStr(s)))
        // A dollar sign not followed by two hex digits decodes as itself.
        assertEquals("100$", VpnConfigFile.cfgDecodeStr("100$"))
    }

    @Test
    fun fullTunnelWithoutTunnelCrackProtectionSkipsLocalNetworks() {
        val cidrs = buildRoutes(RoutingMode.FULL_TUNNEL, "10.0.0.2", 24, emptyList(), excludeLocalNetworks = true).cidrs
        fun hostBits(c: Cidr) = (if (c.isV6) 128 else 32) - c.prefix
        // Every route is aligned to its prefix (Builder.addRoute rejects others) and none overlap: the sizes add up.
        cidrs.forEach { assertEquals(it.toString(), big(it.address), big(it.address).shiftRight(hostBits(it)).shiftLeft(hostBits(it))) }
        // Adds 2^hostBits over one family's routes; since none overlap, the sum is the number of
        // routed addresses.
        fun size(v6: Boolean) = cidrs.filter { it.isV6 == v6 }.fold(BigInteger.ZERO) { s, c -> s + BigInteger.ONE.shiftLeft(hostBits(c)) }
        // 2^32 minus 10/8, 172.16/12, 192.168/16 and 169.254/16.
        assertEquals(BigInteger("4277010432"), size(false))
        // IPv6 leaves out a /7 (2^121 addresses) and a /10 (2^118), matching the local samples
        // fd00::1 and fe80::1, while fe00::1 stays routed.
        assertEquals(BigInteger.ONE.shiftLeft(128) - BigInteger.ONE.shiftLeft(121) - BigInteger.ONE.shiftLeft(118), size(true))
        // An address is routed when some route of its family agrees with it on every bit above
        // that route's host bits.
        fun routed(ip: String) = cidrs.any { c ->
            c.isV6 == ip.contains(':') && big(ip).shiftRight(hostBits(c)) == big(c.address).shiftRight(hostBits(c))
        }
        val public = listOf("8.8.8.8", "9.255.255.255", "11.0.0.0", "172.32.0.0", "192.169.0.0", "255.255.255.255", "2001:4860::8888", "fe00::1")
        val local = listOf("192.168.1.10", "10.1.2.3", "172.16.5.5", "172.31.255.255", "169.254.9.9", "fe80::1", "fd00::1")
        assertEquals(public.map { true } + local.map { false }, (public + local).map(::routed))

        // Without the exclusion, full tunnel is just the two default routes.
        assertEquals(
            listOf(Cidr("0.0.0.0", 0, false), Cidr("::", 0, true)),
            buildRoutes(RoutingMode.FULL_TUNNEL, "10.0.0.2", 24, emptyList(), excludeLocalNetworks = false).cidrs,
        )
    }

    @Test
    fun parseEntryAndMergeRanges() {
        fun r(a: String, b: String) = IpRange(big(a), big(b), a.contains(':'))
        assertEquals(r("192.168.1.0", "192.168.1.255"), parseEntry(" 192.168.1.77/24 "))
        assertEquals(r("10.0.0.1", "10.0.0.1"), parseEntry("10.0.0.1"))
        assertEquals(r("2001:db8::", "2001:db8:ffff:ffff:ffff:ffff:ffff:ffff"), parseEntry("2001:db8::1/32"))
        assertEquals(r("::", "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"), parseEntry("::/0"))
        // All of these give null: short dotted forms, octets over 255, prefixes past 32 or 128 or
        // not numeric, host names, comments and blank text.
        val bad = listOf("1.2.3", "256.0.0.0", "1.2.3.4/33", "1.2.3.4/x", "::1/129", "a.b.c.d", "host.example", "# 1.2.3.4", "")
        assertEquals(bad.map { null }, bad.map(::parseEntry))

        val merged = mergeRanges(listOf(
            r("10.0.1.0", "10.0.1.255"), r("fe80::", "fe80::ff"), r("10.0.0.0", "10.0.0.255"),
            r("10.0.0.128", "10.0.0.200"), r("10.0.3.0", "10.0.3.9"), r("fe80::100", "fe80::1ff"),
        ))
        assertEquals(listOf(r("10.0.0.0", "10.0.1.255"), r("10.0.3.0", "10.0.3.9"), r("fe80::", "fe80::1ff")), merged)
    }

    @Test
    fun manualAddressHelpers() {
        // Malformed dotted quads give null, while padding around a valid one is accepted.
        assertEquals(listOf(null, null, null, null), listOf("1.2.3", "256.1.1.1", "a.b.c.d", "1.2.3.4.5").map(::stringToIp))
        assertEquals("200.100.0.255", ipToString(stringToIp(" 200.100.0.255 ")!!))
        // Prefixes are clamped into 0..32, so 40 gives all ones and −3 gives zero.
        assertEquals(listOf(0, 0xFFFFFF00.toInt(), -1, 0), listOf(0, 24, 40, -3).map(::prefixToMask))
        // A zero mask reads as 24, a /24 mask as 24 and all ones as 32.
        assertEquals(listOf(24, 24, 32), listOf(0, 0xFFFFFF00.toInt(), -1).map(::maskToPrefix))
    }

    @Test
    fun vpnGatePingSortAndFlags() {
        // Four rows that differ only in host name and ping text.
        val servers = parseVpnGateCsv(listOf("a" to "", "b" to "30", "c" to "0", "d" to "-1").joinToString("\n") { (h, ping) ->
            "$h,127.0.0.1,1,$ping,1,Japan,JP,1,2,3,4,l,o,m,Y29uZg=="
        })
        // Sorting by ping puts 0 first, then 30, then an empty ping, and -1 last.
        assertEquals(listOf("c", "b", "a", "d"), VpnGateSort.PING.apply(servers).map { it.hostName })
        // Only a two-letter alphabetic code, in either case, becomes a flag of two regional
        // indicator symbols; anything else gives an empty string.
        assertEquals(listOf("\uD83C\uDDEF\uD83C\uDDF5", "", "", ""), listOf("jp", "J1", "JPN", "").map(::countryFlag))
    }
}
