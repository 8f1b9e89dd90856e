/*
 * Edit screen for one timestamp provider, opened through newIntent with an optional provider and a
 * flag for the delete button. When a provider is given, its fields fill the form and its name
 * becomes previousName on save, so saving replaces it in place even under a new name; without one,
 * saving adds a new provider. Saving and deleting both go through the repository, which writes to
 * preferences straight away, and the screen closes after either.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.view.BaseActivity
import kotlinx.android.synthetic.main.activity_settings_edit_timestamp.*

/** Adds a timestamp provider, or edits or deletes the one it is given: name, TSA URL, user, password. */
class SettingsEditTimestampActivity : BaseActivity() {

    // Lazy because applicationContext can only be read once the activity has been attached, which
    // happens after its fields are initialized.
    private val providersRepository: TimestampProviderRepository by lazy {
        TimestampProviderRepositoryImpl(TimestampProviderDataSourceImpl(applicationContext))
    }

    private var provider: TimestampProviderModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_edit_timestamp)
        setupHeader(true)
        setupHeaderTitle(R.string.timestamp_providers_title)

        // The extra is null when newIntent got no provider, which leaves the form empty and puts
        // save in add mode.
        provider = intent.getSerializableExtra(EXTRA_PROVIDER) as TimestampProviderModel?
        provider?.let {
            editTextProviderName.setText(it.name)
            editTextProviderUrl.setText(it.url)
            editTextProviderUsername.setText(it.username)
            editTextProviderPassword.setText(it.password)
        }
        // The delete button's visibility depends only on the flag, not on whether a provider was
        // passed.
        buttonDeleteProvider.visibility =
            if (intent.getBooleanExtra(EXTRA_SHOW_DELETE_BUTTON, false)) View.VISIBLE else View.GONE

        buttonSaveProvider.setOnClickListener { saveProvider() }
        buttonDeleteProvider.setOnClickListener {
            // Deletes by the provider's original name and ignores the result; with no provider
            // nothing is deleted, but the screen still closes.
            provider?.let { providersRepository.delete(it.name) }
            finish()
        }
    }

    private fun saveProvider() {
        val name = editTextProviderName.text.toString().trim()
        val url = editTextProviderUrl.text.toString().trim()
        // Name and URL are required; only one field gets the error, the name being checked before
        // the URL.
        if (name.isEmpty() || url.isEmpty()) {
            (if (name.isEmpty()) editTextProviderName else editTextProviderUrl).error =
                getString(R.string.timestamp_fields_required)
            return
        }
        // Name, URL and user are trimmed, but the password is kept exactly as typed.
        val edited = TimestampProviderModel(
            name, url,
            editTextProviderUsername.text.toString().trim(),
            editTextProviderPassword.text.toString()
        )
        // False means another provider already has the name; the screen stays open and shows the
        // error on the name field.
        if (!providersRepository.save(edited, provider?.name)) {
            editTextProviderName.error = getString(R.string.timestamp_provider_exists)
            return
        }
        finish()
    }

    companion object {
        private const val EXTRA_PROVIDER = "EXTRA_PROVIDER"
        private const val EXTRA_SHOW_DELETE_BUTTON = "EXTRA_SHOW_DELETE_BUTTON"

        /**
         * The provider travels as a Serializable extra, matching getSerializableExtra in onCreate.
         */
        @JvmStatic
        fun newIntent(context: Context, timestampProvider: TimestampProviderModel?, showDeleteButton: Boolean): Intent =
            Intent(context, SettingsEditTimestampActivity::class.java)
                .putExtra(EXTRA_PROVIDER, timestampProvider)
                .putExtra(EXTRA_SHOW_DELETE_BUTTON, showDeleteButton)
    }
}
