/*
 * Runs the screen where a user resets the PIN of the profile passed in the launching intent, using
 * a one-time code and a new PIN typed twice. onCreate reads the profile, picks a base URL from the
 * profile's environment and builds the use case, repository, API helper and HTTP client chain. A
 * shared text watcher re-runs checkData on every edit to enable or dim the unlock button. Pressing
 * the button runs resetPin in a coroutine, which shows a blocking dialog, calls the use case,
 * reports the result and closes the screen unless the status is "error".
 */
package com.belvovio.ddna.view.resetpin

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.belvovio.ddna.Constants
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.view.CustomProgressDialog
import com.belvovio.ddna.view.TaskPinActivity
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl
import com.belvovio.ddna.view.resetpin.usecases.ResetPinUseCase
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ResetPinActivity : TaskPinActivity() {

    lateinit var resetPinUseCase: ResetPinUseCase
    private lateinit var pd: CustomProgressDialog
    lateinit var profile: Profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pin)

        this.injectTabBar(R.id.bottom_navigation, true)
        this.setupHeader(true)

        val pastedIgnoredEditTexts = arrayOf<EditText>(
            this.findViewById(R.id.otp_input),
            this.findViewById(R.id.new_pin_input),
            this.findViewById(R.id.renew_pin_input)
        )
        // Copy and paste are turned off for the code field and both PIN fields, so each value has
        // to be typed.
        EditTextUtils.disablePasteAndCopy(*pastedIgnoredEditTexts)

        // Throws if the intent has no extras, or if the value is not a Profile. It has to run
        // before the watchers below are added, because checkData reads the lateinit profile.
        this.profile = this.intent.extras!!.get(Constants.SELECTED_PROFILE) as Profile

        val env = EnvironmentSelector(this.profile.name)
        // "loc" and "dev" get their own URLs; every other environment value, including an unknown
        // one, falls back to the production URL.
        val baseUrl = when (env.env) {
            "loc" -> this.getString(R.string.base_url_reset_pin_loc)
            "dev" -> this.getString(R.string.base_url_reset_pin_dev)
            else -> this.getString(R.string.base_url_reset_pin_prod)
        }
        this.resetPinUseCase = ResetPinUseCase(
            ResetPinRepositoryImpl(
                ResetPinApiHelper(
                    CustomHttpClient.getResetPinApiService(
                        this,
                        env,
                        baseUrl
                    )
                )
            )
        )

        //Header profile, shown unless the build flavor is the partner one
        if (!"mainflavor".contains("partnerflavor"))
            // The literal "mainflavor" never contains "partnerflavor", so this branch always runs
            // and the profile header is shown.
            this.findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.profile_description_textView).text =
            this.profile.toString()
        this.findViewById<ImageView>(R.id.profile_image).setImageDrawable(profile.icon)
        this.findViewById<TextView>(R.id.pinConstraints).text =
            this.profile.pinConstraintsDescription()

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@ResetPinActivity.checkData()
            }

            override fun afterTextChanged(s: Editable) {
            }
        }

        this.findViewById<TextInputEditText>(R.id.otp_input).addTextChangedListener(
            textWatcher
        )
        this.findViewById<TextInputEditText>(R.id.new_pin_input).addTextChangedListener(
            textWatcher
        )
        this.findViewById<TextInputEditText>(R.id.renew_pin_input).addTextChangedListener(
            textWatcher
        )

        //Keyboard management
        this.findViewById<View>(android.R.id.content).setOnClickListener {
            val r = Rect()

            val activityRoot = this.findViewById<View>(R.id.fullscreen_content_controls)

            activityRoot.getWindowVisibleDisplayFrame(r)

            // Vertical space not covered by the visible window frame, minus the status bar. For
            // example, root 2000, visible frame 1100 and status bar 60 give 840.
            val heightDiff = activityRoot.rootView.height - (r.bottom - r.top) -
                    GraphicUtils.statusBarHeight(this.resources)

            // On devices with a soft navigation bar its height is taken off too, so 840 minus a
            // 120 bar gives 720.
            val keyboardHeight = if (GraphicUtils.hasSoftNavigationBar(this.resources))
                heightDiff -
                        GraphicUtils.getNavigationBarHeight(this.resources)
            else heightDiff

            // Any remainder over 100 px is read as an open keyboard, so a tap on the content hides
            // it. Smaller gaps are treated as system bars.
            if (keyboardHeight > 100) {
                this.hideKeyboard()
                this.showHideKeyboardListener.onHideKeyboard()
            }
        }

        // Runs once before any input, so the button starts disabled and dimmed while the fields
        // are empty.
        this.checkData()

        FontUtils.setAllTextView(
            this.findViewById<View>(R.id.fullscreen_content_controls),
            this.applicationContext
        )

        this.findViewById<Button>(R.id.unlockPIN).setOnClickListener { this.resetPin() }

        // The dialog is created last. resetPin can only start from the button click, after
        // onCreate has finished, so pd is always set by then.
        this.initializeProgressDialog()
    }

    override fun setupHeader(showBackButton: Boolean) {
        super.setupHeader(showBackButton)
        // Since the literal test is false, only the parent header setup takes effect here.
        if ("mainflavor".contains("partnerflavor")) {
            this.setupHeaderTitle(R.string.unlock_pin)
        }
    }

    /**
     * The button is enabled only if the code is non-empty, both PIN fields are non-empty, the
     * profile's validatePin accepts the new PIN, and the two PIN entries match exactly. Any failed
     * check dims the button to 0.3 alpha.
     */
    override fun checkData() {
        val dataValidated: Boolean = (
                this.findViewById<TextInputEditText>(R.id.otp_input).length() > 0
                        && this.findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() != ""
                        && this.findViewById<TextInputEditText>(R.id.renew_pin_input).text.toString() != ""
                        && this.profile.validatePin(
                    this.findViewById<TextInputEditText>(R.id.new_pin_input).text.toString()
                )
                        && this.findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() == this.findViewById<TextInputEditText>(
                    R.id.renew_pin_input
                ).text.toString()
                        && this.findViewById<TextInputEditText>(R.id.new_pin_input).length() > 0
                        && this.findViewById<TextInputEditText>(R.id.renew_pin_input).length() > 0
                )

        if (dataValidated) {
            this.findViewById<Button>(R.id.unlockPIN).isEnabled = true
            this.findViewById<Button>(R.id.unlockPIN).alpha = 1f
        } else {
            this.findViewById<Button>(R.id.unlockPIN).isEnabled = false
            this.findViewById<Button>(R.id.unlockPIN).alpha = 0.3f
        }
    }

    /**
     * Only the three input fields are toggled; the unlock button's state stays under checkData.
     */
    override fun enableControls(enable: Boolean) {
        this.findViewById<TextInputEditText>(R.id.otp_input).isEnabled = enable
        this.findViewById<TextInputEditText>(R.id.new_pin_input).isEnabled = enable
        this.findViewById<TextInputEditText>(R.id.renew_pin_input).isEnabled = enable
    }

    private fun initializeProgressDialog() {
        this.pd = CustomProgressDialog(this)
        // The dialog can't be dismissed by tapping outside it or by going back, so the user can't
        // interact during the request.
        this.pd.setCanceledOnTouchOutside(false)
        this.pd.setMessage(this.getString(R.string.wait))
        this.pd.setCancelable(false)
    }

    private fun showProgressDialog() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                this@ResetPinActivity.pd.show()
            }
        })
    }

    /**
     * Posts to the UI thread because it is called from the coroutine in resetPin, which does not
     * run on the main thread.
     */
    fun hideProgressDialog() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                this@ResetPinActivity.pd.dismiss()
            }
        })
    }

    private fun resetPin() {
        this.showProgressDialog()

        val mainJob = Job()

        // The scope has no dispatcher, so the block runs on Dispatchers.Default. Dialog calls
        // therefore go through runOnUiThread.
        CoroutineScope(mainJob).launch {
            val otp = this@ResetPinActivity.findViewById<TextInputEditText>(R.id.otp_input).text.toString()
            val newPin = this@ResetPinActivity.findViewById<TextInputEditText>(R.id.new_pin_input).text.toString()
            try {
                val result = this@ResetPinActivity.resetPinUseCase.resetPin(this@ResetPinActivity.profile, otp, newPin)
                // The server message is shown as an error only when status equals "error". Any
                // other status counts as success and closes the screen.
                this@ResetPinActivity.showMessage(result.message, result.status == "error")
                if (result.status != "error") this@ResetPinActivity.finish()
            } finally {
                this@ResetPinActivity.hideProgressDialog()
                mainJob.complete()
            }
        }
    }

}
