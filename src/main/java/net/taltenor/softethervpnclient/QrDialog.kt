/*
 * Shows a profile's QR payload in a dialog. QrDialog converts the on-screen image size to pixels,
 * has qrBitmap encode the payload at exactly that size, and remembers the bitmap keyed on payload
 * and pixel size, so recomposition does not encode again. qrBitmap renders with ZXing's
 * QRCodeWriter using a two-module quiet zone, then copies the resulting bit matrix into an ARGB
 * bitmap one pixel per cell. Both the dismiss request and the Close button call onDismiss; the
 * dialog has no other action.
 */
package net.taltenor.softethervpnclient

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Shows [payload] as a QR code for the profile [name], with the export [warning] if there is one. */
@Composable
fun QrDialog(name: String, payload: String, warning: String?, onDismiss: () -> Unit) {
    val imageSize = 240.dp
    // The bitmap has exactly the pixels the image takes on screen, so no scaling blurs the modules.
    val sizePx = with(LocalDensity.current) { imageSize.roundToPx() }
    // Encoding runs again only when the payload or the pixel size changes, for example after a
    // density change.
    val bitmap = remember(payload, sizePx) { qrBitmap(payload, sizePx) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.qr_title)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The image is sized in the same dp that sizePx was computed from, so one bitmap
                // pixel lands on one screen pixel.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = stringResource(R.string.qr_image_desc),
                    modifier = Modifier.size(imageSize),
                )
                Text(name, fontWeight = FontWeight.SemiBold)
                // The credentials warning always appears, whatever is passed; the caller's warning
                // below it appears only when it is non-null.
                Text(
                    stringResource(R.string.qr_credentials_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                warning?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text(
                    stringResource(R.string.qr_scan_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        },
    )
}

private fun qrBitmap(payload: String, sizePx: Int): Bitmap {
    // The bitmap later takes its dimensions from the returned matrix rather than from sizePx, so
    // any size the writer chooses is kept unscaled.
    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        sizePx,
        sizePx,
        mapOf(EncodeHintType.MARGIN to 2),
    )
    // Pixels are row-major: index i is column i % width and row i / width. With width 240, i = 481
    // is column 1 of row 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    // This createBitmap overload reads the colors with a stride equal to the width, which matches
    // the row-major fill above.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
