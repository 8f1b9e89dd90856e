/*
 * Runs one timestamp request for a handed-over file. onCreate reads the URI, name and MIME type.
 * onResume fills the provider spinner from the repository, or sends the user off to add a
 * provider. The button starts timestamp(), which reads and sends the file on a background thread.
 * The outcome returns to the UI thread in onTimestamped, which records the history entry and the
 * last-used provider only on success. The button stays disabled in between, so a second request
 * cannot be started meanwhile.
 */
package com.belvovio.ddna.timestamp.ui.timestamping

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import com.belvovio.bit4signtool.timestamp.TimestampClient
import com.belvovio.bit4signtool.timestamp.Timestamper
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.Constants
import com.belvovio.ddna.controller.utils.FileUtils
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.HistoryElement
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity
import com.belvovio.ddna.view.TaskActivity
import kotlinx.android.synthetic.main.activity_timestamp_type_selection.*
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date

/**
 * Timestamps the file HomeActivity hands over (EXTRA_STREAM, "mime_type") in the chosen format with
 * the chosen provider's TSA, and saves the result in the Timestamps folder of the documents.
 */
class TimestampTypeSelectionActivity : TaskActivity() {

    /**
     * Built on first use, once the activity has its context.
     */
    private val providersRepository: TimestampProviderRepository by lazy {
        TimestampProviderRepositoryImpl(TimestampProviderDataSourceImpl(applicationContext))
    }

    private lateinit var fileUri: Uri
    private lateinit var fileName: String
    private var mimeType: String? = null
    /**
     * Remembers across onResume calls whether the provider settings were already opened from this
     * screen.
     */
    private var providerRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timestamp_type_selection)
        setupHeader(true)
        setupHeaderTitle(R.string.timestamp_do)

        // The !! throws if the intent carries no stream, so this screen cannot run without a file.
        fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)!!
        mimeType = intent.getStringExtra("mime_type")
        fileName = FileUtils.getFileName(this, fileUri)
        textViewFileName.text = fileName
        // An M7M pairs a signed .p7m with its timestamp, so it is offered for .p7m files only.
        radioM7m.visibility = if (fileName.endsWith(".p7m", true)) View.VISIBLE else View.GONE
        buttonTimestamp.setOnClickListener { timestamp() }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so providers added or removed in the settings show here on return.
        val providers = providersRepository.getAll()
        if (providers.isEmpty()) {
            // With no provider the settings open on their add choices; back here still without
            // one, the screen closes.
            if (providerRequested) {
                finish()
            } else {
                providerRequested = true
                // On return onResume runs again and checks the repository anew.
                startActivityForResult(SettingsTimestampActivity.newIntent(this, true), REQUEST_PROVIDER)
            }
            return
        }
        spinnerProviders.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, providers)
        val lastUsed = providersRepository.getLastUsedProvider()?.name
        // Selects the last-used provider by name. indexOfFirst gives -1 when none matches or none
        // was saved, and maxOf turns that into the first row. For example, with providers A, B, C,
        // a last-used B selects 1 and a last-used D selects 0.
        spinnerProviders.setSelection(maxOf(0, providers.indexOfFirst { it.name == lastUsed }))
    }

    private fun timestamp() {
        // The spinner holds the repository's provider models, so the selected item casts back to
        // one.
        val provider = spinnerProviders.selectedItem as TimestampProviderModel
        // Any other id falls through to TSR, including -1, which is the value when no button is
        // checked.
        val format = when (radioGroupFormat.checkedRadioButtonId) {
            R.id.radioTsd -> Constants.TIMESTAMP_FORMAT_TSD
            R.id.radioM7m -> Constants.TIMESTAMP_FORMAT_M7M
            R.id.radioTst -> Constants.TIMESTAMP_FORMAT_TST
            else -> Constants.TIMESTAMP_FORMAT_TSR
        }
        // Resolved on the UI thread, so the worker only receives plain values.
        val folder = FileUtils.getDocumentFilePath(Constants.TIMESTAMPS_FOLDER_NAME, this)
        // Stays disabled until onTimestamped re-enables it, whatever the outcome.
        buttonTimestamp.isEnabled = false
        Thread {
            // Typed Any so one value carries either what timestamp returns or the caught
            // exception; onTimestamped sorts them by type.
            val result: Any = try {
                // use closes the stream even when reading fails; the whole file is read into
                // memory.
                val content = openFile().use { it.readBytes() }
                Timestamper.timestamp(content, fileName, mimeType, format, provider, folder)
            } catch (e: Exception) {
                e
            }
            // Views and showMessage are only touched on the UI thread.
            runOnUiThread { onTimestamped(provider, format, result) }
        }.start()
    }

    private fun onTimestamped(provider: TimestampProviderModel, format: String, result: Any) {
        buttonTimestamp.isEnabled = true
        when (result) {
            is File -> {
                // The provider is remembered only on success, so onResume preselects it on the
                // next visit.
                providersRepository.setLastUsedProvider(provider)
                // The history entry takes its type from the format string and its name from the
                // saved file, and is dated now.
                PrefUtils.saveHistoryElement(HistoryElement(Constants.Type.valueOf(format), result.name, Date()))
                showMessage(getString(R.string.timestamp_saved, result.absolutePath), false, true)
            }
            is TimestampClient.AuthenticationException ->
                showMessage(getString(R.string.timestamp_wrong_credentials), true)
            is Exception -> showMessage(getString(R.string.timestamp_failed, result.message), true)
        }
    }

    // The camera hand-over passes a bare path, the gallery and the file browser content URIs.
    private fun openFile(): InputStream =
        if (fileUri.scheme == null || fileUri.scheme == ContentResolver.SCHEME_FILE) FileInputStream(fileUri.path)
        else contentResolver.openInputStream(fileUri)!!

    companion object {
        /**
         * Request code for the provider settings opened from onResume.
         */
        private const val REQUEST_PROVIDER = 2
    }
}
