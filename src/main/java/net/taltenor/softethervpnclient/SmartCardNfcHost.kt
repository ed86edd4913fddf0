/*
 * Shows a dialog for each pending SmartCardSigner request and, once any PIN step is finished,
 * turns on NFC reader mode so a tapped ISO-DEP card is driven through PivCard. The request flow
 * controls everything: a null request renders nothing, a SIGN request first collects a PIN, and a
 * READ_CERT request goes straight to waiting for a card. Reader mode is switched on and off by a
 * DisposableEffect keyed on the request and the PIN step. The reader callback runs readCard, whose
 * Result, success or failure, goes to SmartCardSigner.deliver, while dismissing the dialog calls
 * SmartCardSigner.cancel.
 */
package net.taltenor.softethervpnclient

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Host-side NFC glue for [SmartCardSigner]: a reader-mode dialog that talks
 * ISO-DEP to a PIV smart card through [PivCard].
 * Shows nothing while no request is pending.
 */
@Composable
fun SmartCardNfcHost(activity: ComponentActivity) {
    val nfcAdapter = remember { NfcAdapter.getDefaultAdapter(activity) }
    // A null request returns before any composable is emitted, so no dialog or reader mode exists
    // between requests.
    val request = SmartCardSigner.request.collectAsStateWithLifecycle().value ?: return
    val isSign = request.kind == SmartCardSigner.Kind.SIGN
    // Keying on the request resets the PIN and the step for every new request; READ_CERT starts
    // with the step done, so reader mode begins at once.
    var pin by remember(request) { mutableStateOf("") }
    var pinStepDone by remember(request) { mutableStateOf(!isSign) }

    // A null adapter means the device has no NFC; the dialog only reports it, and dismissing it
    // cancels the request.
    if (nfcAdapter == null || !nfcAdapter.isEnabled) {
        AlertDialog(
            onDismissRequest = { SmartCardSigner.cancel() },
            confirmButton = {},
            title = {},
            text = {
                Text(
                    stringResource(
                        if (nfcAdapter == null) R.string.smartcard_no_nfc else R.string.smartcard_nfc_disabled
                    )
                )
            }
        )
        return
    }

    // Reader mode runs only while we're actually waiting for a card.
    DisposableEffect(request, pinStepDone) {
        // While the PIN is still being typed, the effect registers nothing, so a tapped card is
        // not read yet.
        if (!pinStepDone) return@DisposableEffect onDispose { }
        // The effect is not keyed on pin, so the value at the moment OK was pressed is captured;
        // the field is hidden afterwards.
        val capturedPin = pin
        val callback = NfcAdapter.ReaderCallback { tag ->
            readCard(request, capturedPin, tag)
        }
        // Polls NFC-A and NFC-B and skips the platform's NDEF probing, handing the raw tag
        // straight to the callback.
        nfcAdapter.enableReaderMode(
            activity,
            callback,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
        // Runs when the request or step changes or the dialog leaves composition; any exception
        // from disabling is ignored.
        onDispose { runCatching { nfcAdapter.disableReaderMode(activity) } }
    }

    AlertDialog(
        onDismissRequest = { SmartCardSigner.cancel() },
        confirmButton = {
            if (isSign && !pinStepDone) {
                // OK stays disabled until at least one PIN character is entered.
                TextButton(onClick = { pinStepDone = true }, enabled = pin.isNotEmpty()) {
                    Text(stringResource(R.string.common_ok))
                }
            }
        },
        dismissButton = {},
        title = {
            Text(
                stringResource(
                    if (isSign) R.string.smartcard_sign_title else R.string.smartcard_read_title
                )
            )
        },
        text = {
            Column {
                if (isSign && !pinStepDone) {
                    Text(stringResource(R.string.smartcard_pin_prompt))
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        label = {},
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                } else {
                    Text(stringResource(R.string.smartcard_hold_prompt))
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    )
}

private fun readCard(request: SmartCardSigner.Request, pin: String, tag: Tag) {
    // A tag without ISO-DEP is ignored, leaving the request pending and reader mode on for another
    // tap.
    val isoDep = IsoDep.get(tag) ?: return
    // Any exception, including a null challenge on a SIGN request, becomes a failed Result rather
    // than escaping the callback.
    val result = runCatching {
        isoDep.connect()
        // The timeout is in milliseconds, 20 seconds per command.
        isoDep.timeout = 20_000
        val transceiver = Transceiver { cmd -> isoDep.transceive(cmd) }
        PivCard.selectPiv(transceiver)
        when (request.kind) {
            SmartCardSigner.Kind.READ_CERT -> PivCard.readAuthCert(transceiver)
            SmartCardSigner.Kind.SIGN -> {
                // The PIN must be verified before the card will perform the signing operation.
                PivCard.verifyPin(transceiver, pin)
                PivCard.signChallenge(transceiver, request.challenge!!, request.keyBits)
            }
        }
    }
    // Closing happens after the work, whatever its outcome, and its errors are dropped so deliver
    // is always reached.
    runCatching { isoDep.close() }
    SmartCardSigner.deliver(result)
}
