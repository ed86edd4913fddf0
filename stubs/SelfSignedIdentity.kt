// Stand-in key material for the card and KeyChain stand-ins: an RSA-2048 key pair and a self-signed X.509 certificate, built with the JDK alone.
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Assembles the to-be-signed DER with tlv (issuer and subject both cn), signs it with the new
 * private key, then wraps it with the algorithm and signature bit string and parses that through
 * CertificateFactory.
 */
class SelfSignedIdentity(cn: String) {
    val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val cert: X509Certificate

    init {
        // sha256WithRSAEncryption, NULL
        val alg = tlv(0x30, tlv(0x06, hex("2A864886F70D01010B")), tlv(0x05))
        val name = tlv(0x30, tlv(0x31, tlv(0x30, tlv(0x06, hex("550403")), tlv(0x0C, cn.toByteArray()))))
        val tbs = tlv(
            0x30,
            tlv(0xA0, tlv(0x02, byteArrayOf(2))), // v3
            tlv(0x02, byteArrayOf(1)), // serial
            alg, name,
            tlv(0x30, tlv(0x17, "200101000000Z".toByteArray()), tlv(0x17, "491231235959Z".toByteArray())),
            name,
            keyPair.public.encoded, // SubjectPublicKeyInfo
        )
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(tbs)
            sign()
        }
        val der = tlv(0x30, tbs, alg, tlv(0x03, byteArrayOf(0) + sig))
        cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }

    private fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val v = ByteArrayOutputStream().apply { parts.forEach { write(it) } }
        val n = v.size()
        val o = ByteArrayOutputStream()
        o.write(tag)
        when {
            n < 0x80 -> o.write(n)
            n < 0x100 -> { o.write(0x81); o.write(n) }
            else -> { o.write(0x82); o.write(n shr 8); o.write(n) }
        }
        v.writeTo(o)
        return o.toByteArray()
    }

    private fun hex(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
