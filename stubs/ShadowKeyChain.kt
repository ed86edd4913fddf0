// Stand-in for the system KeyChain: one alias with its certificate chain and private key; the picker answers that alias.
package stubs

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(KeyChain::class)
class ShadowKeyChain {
    companion object {
        const val ALIAS = "vpn-client"
        val identity by lazy { SelfSignedIdentity("KeyChain client") }

        @JvmStatic
        @Implementation
        fun getCertificateChain(context: Context, alias: String): Array<X509Certificate>? =
            if (alias == ALIAS) arrayOf(identity.cert) else null

        @JvmStatic
        @Implementation
        fun getPrivateKey(context: Context, alias: String): PrivateKey? =
            if (alias == ALIAS) identity.keyPair.private else null

        @JvmStatic
        @Implementation
        fun choosePrivateKeyAlias(
            activity: Activity, response: KeyChainAliasCallback, keyTypes: Array<String>?,
            issuers: Array<Principal>?, host: String?, port: Int, alias: String?,
        ) {
            // Answers at once with ALIAS and ignores the filters, while the real KeyChain shows a
            // chooser the user may decline.
            response.alias(ALIAS)
        }
    }
}
