// Stand-in for the NFC reader's ISO-DEP link: every APDU goes to the PIV card held to the reader.
package stubs

import android.nfc.tech.IsoDep
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        if (!isConnected) throw IOException("not connected")
        return card!!.transceive(data)
    }

    companion object {
        /** The card on the reader; set by the test before the tap. */
        @JvmField var card: StubPivCard? = null
    }
}
