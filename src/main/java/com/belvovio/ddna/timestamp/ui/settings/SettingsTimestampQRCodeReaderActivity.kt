/*
 * Opens the system picker for an image, reads a QR code from the chosen picture with ZXing, parses
 * its text into a provider with Gson and adds it through the repository, then reports the outcome
 * in a toast and closes. The whole flow is the picker request in onCreate followed by the handling
 * in onActivityResult.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.view.BaseActivity
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Adds the timestamp provider held by a QR code in a picture the user picks. The QR code's text is
 * the provider as JSON: {"name": .., "url": .., "username": .., "password": ..}.
 */
class SettingsTimestampQRCodeReaderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation, so a recreated activity waits for the pending result
        // instead of opening a second picker.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, REQUEST_PICTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request code or a missing URI shows no message, but the
        // activity finishes all the same.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && uri != null) {
            val provider = readProvider(uri)
            val message = when {
                provider == null -> getString(R.string.timestamp_qrcode_invalid)
                // previousName is null, so this call only adds; a provider whose name is already
                // stored gets the exists message.
                TimestampProviderRepositoryImpl(TimestampProviderDataSourceImpl(applicationContext))
                    .save(provider, null) -> getString(R.string.timestamp_qrcode_added, provider.name)
                else -> getString(R.string.timestamp_provider_exists)
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    private fun readProvider(uri: Uri): TimestampProviderModel? = try {
        // decodeStream returns null for data it cannot decode; the next lines then throw, and the
        // catch below turns that into null, as it does for a null stream.
        val bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Fills ARGB pixels row by row, with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader throws when no QR code is found or it cannot be read, which also ends in
        // null.
        val text = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        ).text
        // Text that Gson cannot parse, or a provider without a non-blank name and URL, counts as
        // invalid.
        Gson().fromJson(text, TimestampProviderModel::class.java)
            ?.takeIf { !it.name.isNullOrBlank() && !it.url.isNullOrBlank() }
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val REQUEST_PICTURE = 1

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, SettingsTimestampQRCodeReaderActivity::class.java)
    }
}
