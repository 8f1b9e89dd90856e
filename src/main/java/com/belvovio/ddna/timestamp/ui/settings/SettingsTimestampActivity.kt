/*
 * Shows the timestamp providers stored through the repository, lets the user swipe a row to delete
 * it, and offers a bottom sheet to add one by QR scan or by manual entry. onCreate sets up the
 * list, the add button and the sheet, and opens the sheet right away when the intent asks for it.
 * onResume reloads the list from the repository, so changes made in the editor or the QR reader
 * show on return. Whether the list or the empty-state text is visible is recomputed from the
 * adapter's item count after each reload or deletion.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.timestamp.ui.settings.adapter.TimestampProviderAdapter
import com.belvovio.ddna.timestamp.ui.settings.callback.SwipeToDeleteCallback
import com.belvovio.ddna.view.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.activity_settings_timestamp.*

class SettingsTimestampActivity : BaseActivity() {

    // Built on first use with the application context, so it does not hold onto this activity.
    private val providersRepository: TimestampProviderRepository by lazy {
        TimestampProviderRepositoryImpl(
            TimestampProviderDataSourceImpl(applicationContext)
        )
    }

    private val providerAdapter: TimestampProviderAdapter by lazy { TimestampProviderAdapter() }

    // Assigned in configureBottomSheet during onCreate; openBottomSheet and closeBottomSheet
    // depend on that having run first.
    private lateinit var bottomSheetDialog: BottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_timestamp)
        setupHeader(true)
        configureProvidersList()
        configureButtonAddProvider()
        configureBottomSheet()

        // The sheet must already be built by configureBottomSheet before it can be shown here.
        if (intent.getBooleanExtra(EXTRA_SHOW_ADD_SELECTION, false)) {
            openBottomSheet()
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar()
        updateProvidersList()
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the sheet so it is not left open while another activity is in front.
        closeBottomSheet()
    }

    // Drops the text after the last newline; "Intro\nMore\nTap here" becomes "Intro\nMore", and
    // text with no newline is returned unchanged.
    private fun extractTextWithoutCallToAction(text: String): String {
        val lastLineIndex = text.lastIndexOf("\n")

        return if(lastLineIndex >= 0) {
            text.substring(0, lastLineIndex)
        } else {
            text
        }
    }

    private fun configureProvidersList() {
        // "firmafacil" does not contain "bit4id", so the else branch runs and the last line of the
        // empty-state text is removed instead of being made clickable.
        val flavor = "firmafacil"

        if(flavor.contains("bit4id")) {
            textViewEmptyState.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val textWithoutCTA = extractTextWithoutCallToAction(textViewEmptyState.text.toString())
            textViewEmptyState.text = textWithoutCTA
        }

        recyclerViewProviders.apply {
            layoutManager = LinearLayoutManager(this@SettingsTimestampActivity, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            adapter = providerAdapter
            // Tapping a row opens the editor for that provider.
            providerAdapter.setOnClickListener { startEditTimestampActivity(it) }
        }

        // Receives the swiped row's position. The adapter and the visibility are updated only when
        // the repository reports that the delete worked.
        val swipeToDeleteCallback = SwipeToDeleteCallback(this) { i: Int ->
            val provider = providerAdapter.getItem(i)

            if (deleteProvider(i, provider)) {
                toggleProvidersListVisibility(providerAdapter.itemCount > 0)
            }
        }

        ItemTouchHelper(swipeToDeleteCallback)
            .attachToRecyclerView(recyclerViewProviders)
    }

    private fun toggleProvidersListVisibility(visible: Boolean) {
        if (visible) {
            recyclerViewProviders.visibility = View.VISIBLE
            textViewEmptyState.visibility = View.GONE
        } else {
            // INVISIBLE keeps the list's layout space while the empty-state text shows.
            recyclerViewProviders.visibility = View.INVISIBLE
            textViewEmptyState.visibility = View.VISIBLE
        }
    }

    // Deletes by provider name, then removes the row at the same position. Returns false and
    // leaves the adapter unchanged if the repository delete fails.
    private fun deleteProvider(position: Int, timestampProvider: TimestampProviderModel): Boolean {
        hideNavigationBar()

        if (providersRepository.delete(timestampProvider.name)) {
            providerAdapter.deleteItem(position)
            return true
        }
        return false
    }

    private fun configureButtonAddProvider() {
        buttonAddProvider.setOnClickListener {
            openBottomSheet()
        }
    }

    private fun configureBottomSheet() {

        // The options are passed as string resource ids in this order, and onOptionClicked below
        // matches on those same ids.
        val itemsList = listOf(
            R.string.scan_qrcode,
            R.string.manual,
            R.string.cancel
        )

        val title = getString(R.string.choose_timestamp_format)

        bottomSheetDialog = showModalDialog(
            title,
            itemsList.toIntArray(),
            null,
            object : MenuOptionsAdapter.OnOptionClickedListener {
                override fun onOptionClicked(view: View, resId: Int) {
                    // showModalDialog passes each option's string resource id.
                    when (resId) {
                        R.string.scan_qrcode -> {
                            startQRCodeReaderActivity()
                            // Ends this screen only when it was started for a result
                            // (callingActivity is non-null); otherwise it stays in the back stack.
                            finishActivityIfHasParent()
                        }
                        R.string.manual -> {
                            startEditTimestampActivity(null)
                            finishActivityIfHasParent()
                        }
                        R.string.cancel -> closeBottomSheet()
                    }
                }
            }
        )
    }

    private fun updateProvidersList() {
        providerAdapter.setProviders(providersRepository.getAll())
        toggleProvidersListVisibility(providerAdapter.itemCount > 0)
    }

    private fun startEditTimestampActivity(timestampProvider: TimestampProviderModel?) {
        // A null provider opens an empty editor for a new entry; the delete button is shown only
        // when an existing provider is being edited.
        val startActivityIntent = SettingsEditTimestampActivity.newIntent(
            this,
            timestampProvider,
            showDeleteButton = (timestampProvider != null)
        )
        startActivity(startActivityIntent)
    }

    private fun startQRCodeReaderActivity() {
        val startActivityIntent = SettingsTimestampQRCodeReaderActivity.newIntent(
            this
        )
        startActivity(startActivityIntent)
    }

    private fun finishActivityIfHasParent() {
        if (callingActivity != null) {
            finish()
        }
    }

    private fun openBottomSheet() {
        bottomSheetDialog.show()
    }

    private fun closeBottomSheet() {
        bottomSheetDialog.dismiss()
    }

    companion object {
        /**
         * Extra key read in onCreate with getBooleanExtra, which falls back to false when the
         * extra is absent.
         */
        private var EXTRA_SHOW_ADD_SELECTION = "EXTRA_SHOW_ADD_SELECTION"

        @JvmStatic
        fun newIntent(context: Context): Intent {
            return newIntent(context, false)
        }

        @JvmStatic
        fun newIntent(context: Context, showAddSelection: Boolean?): Intent {
            val intent = Intent(context, SettingsTimestampActivity::class.java)
            intent.putExtra(EXTRA_SHOW_ADD_SELECTION, showAddSelection)
            return intent
        }
    }

}
