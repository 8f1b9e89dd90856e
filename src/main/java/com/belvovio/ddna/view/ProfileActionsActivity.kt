/*
 * Shows one profile passed in the launching intent: its certificates, PIN actions, graphic-sign
 * editing and, for a DDNAKeyBit4idProfile, the find-me, locate and configure device entries.
 * Unlocking goes to the PUK screen or, for a remote profile with OTP reset enabled, through a
 * web-unlock lookup and an OTP request on an IO coroutine before the reset screen opens. Find-me
 * runs a small state machine: startFindME moves INACTIVE to ACTIVE, the synchronized doFindME
 * moves ACTIVE to SERVED and starts a FindMeTask thread, and cancelFindME returns to INACTIVE on
 * the UI thread. When no bonded device exists, a timer calls cancelFindME instead. The profile
 * field is replaced when the graphic-sign editor returns OK.
 */
package com.belvovio.ddna.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.belvovio.ddna.Constants
import com.belvovio.ddna.CrashHandler
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.adapter.CertificateAdapter
import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.manager.BluetoothServiceManager
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.task.AsyncTaskResult
import com.belvovio.ddna.controller.task.CertificateTask
import com.belvovio.ddna.controller.task.CryptokiAsyncTask
import com.belvovio.ddna.controller.task.GetWebUnlockTask
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.CookiesUtils
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.model.DDNAKeyBit4idProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity
import com.belvovio.ddna.view.map.MapActivity
import com.belvovio.ddna.view.resetpin.ResetPinActivity
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl
import com.belvovio.ddna.view.resetpin.usecases.SendOTPUseCase
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActionsActivity : TaskActivity() {

    private lateinit var profile: Profile
    private lateinit var rotateAnimation: Animation
    /**
     * Internal so FindMeUiUpdate can restart it through the task's activity; as a lateinit it
     * throws if read before onCreate has loaded it.
     */
    internal lateinit var scaleAnimation: Animation
    private lateinit var certificateAdapter: CertificateAdapter
    /**
     * Guards against overlapping find-me runs: only INACTIVE lets startFindME begin, only ACTIVE
     * lets doFindME hand off, and cancelFindME puts it back to INACTIVE.
     */
    private var findMERunningStatus = FINDMESTATUS.INACTIVE

    /**
     * Created only when startFindME finds no bonded device; cancelled by its own task or by
     * doFindME, and never set back to null.
     */
    private var findMETimer: Timer? = null

    /**
     * Set in onCreate only when OTP reset is enabled; UnlockPin reaches sendOTP only under the
     * same check, so it is initialised whenever used as long as that setting does not change in
     * between.
     */
    private lateinit var sendOTPUseCase: SendOTPUseCase

    /**
     * One dialog reused for every OTP request; built at the end of onCreate.
     */
    private lateinit var pd: CustomProgressDialog

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_actions)
        injectTabBar(R.id.bottom_navigation, true)
        // The argument to setupHeader comes from testing one literal string for either substring;
        // it is false when either is found.
        if ("firmafacil".contains("moict") || "firmafacil".contains("giuffre")) {
            setupHeader(false)
        } else {
            setupHeader(true)
        }

        val extras = intent.extras
        // The launching intent must carry the profile under SELECTED_PROFILE; a missing extras
        // bundle or a missing key throws here.
        profile = extras!![Constants.SELECTED_PROFILE] as Profile
        // The profile name picks the environment and the environment picks the base URL, e.g. env
        // "dev" uses base_url_reset_pin_dev, while any value other than "dev" or "loc" falls back
        // to the production URL.
        if (ConfigurationManager.isResetPinWithOTPEnabled(this)) {
            val name = profile.name
            val environmentSelector = EnvironmentSelector(name)
            val baseUrl: String = when (environmentSelector.env) {
                "dev" -> getString(R.string.base_url_reset_pin_dev)
                "loc" -> getString(R.string.base_url_reset_pin_loc)
                else -> getString(R.string.base_url_reset_pin_prod)
            }
            val resetPinApiService =
                CustomHttpClient.getResetPinApiService(this, environmentSelector, baseUrl, true)
            // Service, helper, repository and use case are layered in that order; only the use
            // case is kept.
            val apiHelper = ResetPinApiHelper(resetPinApiService)
            val repository = ResetPinRepositoryImpl(apiHelper)
            sendOTPUseCase = SendOTPUseCase(repository)
        }

        // With the find-me toggle on and a DDNA key profile stored, the three device entries
        // follow this profile's type: shown and tinted for a DDNAKeyBit4idProfile, hidden
        // otherwise.
        if (PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null) {
            if (profile is DDNAKeyBit4idProfile) {
                findViewById<LinearLayout>(R.id.findMe).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.locateDevice).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.VISIBLE
                var imageView = findViewById<ImageView>(R.id.locateDeviceImage)
                imageView.setColorFilter(resources.getColor(R.color.colorIconDevice))
                if (!"firmafacil".contains("giuffre")) {
                    imageView = findViewById(R.id.findMeImage)
                    // This icon gets its filter on the drawable with DST mode, unlike the other
                    // icons, which are filtered on the view.
                    imageView.drawable.setColorFilter(
                        resources.getColor(R.color.colorIconDevice),
                        PorterDuff.Mode.DST
                    )
                }
                imageView = findViewById(R.id.configureDeviceImage)
                imageView.setColorFilter(resources.getColor(R.color.colorIconDevice))
            } else {
                findViewById<LinearLayout>(R.id.findMe).visibility = View.GONE
                findViewById<LinearLayout>(R.id.locateDevice).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.GONE
            }
        } else {
            // With the toggle off but a DDNA key profile stored, a DDNAKeyBit4idProfile leaves the
            // three entries at their layout visibility; with no DDNA key profile stored they are
            // always hidden.
            if (PrefUtils.getDDNAKeyProfile() != null) {
                if (profile !is DDNAKeyBit4idProfile) {
                    findViewById<LinearLayout>(R.id.findMe).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.locateDevice).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.findMe).visibility = View.GONE
                findViewById<LinearLayout>(R.id.locateDevice).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.GONE
            }
        }

        if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
            findViewById<LinearLayout>(R.id.createGraphicSignButton).visibility = View.GONE
        } else {
            val graphicSignImageview = findViewById<ImageView>(R.id.graphicSignImage)
            graphicSignImageview.setColorFilter(resources.getColor(R.color.colorIconDevice))
        }

        findViewById<LinearLayout>(R.id.findMe).setOnClickListener { v -> startFindME(v) }

        // The map opens only when a last location has been saved; otherwise an info dialog says
        // none is available.
        findViewById<LinearLayout>(R.id.locateDevice).setOnClickListener {
            if (PrefUtils.getLastLocation() != null) {
                openMapActivity()
            } else {
                showLastLocationNullAlertDialog()
            }
        }

        // The lambda reads the profile field at click time, so a profile replaced by
        // onActivityResult is the one removed.
        findViewById<Button>(R.id.removeIdentity).setOnClickListener { removeProfile(profile) }

        // If either view is absent from the layout, the access throws NullPointerException; in the
        // giuffre branch the description then goes into the header title, and any other exception
        // is logged.
        try {
            val description = findViewById<TextView>(R.id.profile_description_textView)
            description.text = profile.toString()
            val imageView = findViewById<ImageView>(R.id.profile_image)
            imageView.setImageDrawable(profile.icon)
        } catch (npe: NullPointerException) {
            if ("firmafacil".contains("giuffre")) {
                setupHeaderTitle(profile.toString())
            }
        } catch (e: Exception) {
            CrashHandler.logException(e)
            Logger.error("ActionsProfileJSON", e.message!!)
        }

        certificateAdapter = CertificateAdapter(this, profile)
        val listView = findViewById<ListView>(R.id.certificatesList)
        listView.adapter = certificateAdapter
        // The clicked position indexes profile.certificates directly, so adapter rows must stay in
        // the same order as that list.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, v, position, id ->
                val intent = Intent(this, ShowDetailsActivity::class.java)
                intent.putExtra(Constants.CERTIFICATE, profile.certificates[position])
                startActivity(intent)
            }

        // A ListView inside a scroll view does not size itself to its rows, so its height is set
        // from its children; updateUiList repeats this after a reload.
        GraphicUtils.setListViewHeightBasedOnChildren(findViewById(R.id.certificatesList))

        val scrollView = findViewById<StickyScrollView>(R.id.contentScrollView)
        scrollView.smoothScrollTo(0, 0)

        var imageView = findViewById<ImageView>(R.id.changePinImage)
        imageView.setColorFilter(resources.getColor(R.color.colorIconDevice))
        imageView = findViewById(R.id.unlockPinImage)
        imageView.setColorFilter(resources.getColor(R.color.colorIconDevice))
        imageView = findViewById(R.id.refreshCertImage)
        imageView.setColorFilter(resources.getColor(R.color.colorIconDevice))

        // E.g. zero certificates hides the list layout and shows noCertificateLabel; updateUiList
        // applies the same rule after a reload.
        val certListSize = profile.certificates.size
        val hasCertificates = certListSize > 0
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility =
            if (hasCertificates) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.noCertificateLabel).visibility =
            if (hasCertificates) View.GONE else View.VISIBLE

        // The rotate animation plays while find-me searches; the scale animation is restarted by
        // FindMeUiUpdate afterwards.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.findme_rotate)
        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.findme_scale)

        if ("firmafacil".contains("moict")) {
            findViewById<LinearLayout>(R.id.UnlockPIN).visibility = View.GONE
        }
        // Runs last, so pd exists before any unlock tap can show it.
        initializeProgressDialog()
    }

    override fun onStart() {
        // Hands the current profile to the adapter each time the activity becomes visible,
        // including after returning from a child screen.
        super.onStart()
        certificateAdapter.setProfile(profile)
    }

    /**
     * Asks for confirmation before removing the stored profile; when no profiles remain, it flags
     * that setup must run again. One branch clears cookies, opens login with request code 10003
     * and finishes every activity below this one that shares its affinity; the other shows a
     * message and closes only this screen. A failed removal shows an error and keeps the screen
     * open.
     */
    private fun removeProfile(profileToRemove: Profile) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.warning))
        builder.setMessage(getString(R.string.confirm_profile_deletion))
        builder.setPositiveButton(
            getString(R.string.confirm)
        ) { dialog, id ->
            if (PrefUtils.removeProfile(profileToRemove)) {
                if (!PrefUtils.hasProfiles()) {
                    PrefUtils.setShouldConfigure(true)
                }
                if ("firmafacil".contains("moict")) {
                    CookiesUtils.removeAllCookies(this@ProfileActionsActivity)
                    goToLoginActivity(10003)
                    finishAffinity()
                } else {
                    showMessage(getString(R.string.profile_deleted), false)
                    finish()
                }
            } else {
                val error = getString(R.string.profile_deleting_error)
                showMessage(error, true)
            }
            dialog.dismiss()
        }

        builder.setNegativeButton(
            getString(R.string.cancel_button),
            RemoveProfileCancelListener
        )
        builder.show()
    }

    /**
     * Takes a View so it can serve as a click handler; the editor's updated profile comes back
     * through onActivityResult.
     */
    fun goToCreateGraphicSign(v: View) {
        val intent = Intent(this, CreatePDFGraphicSignatureActivity::class.java)
        intent.putExtra(Constants.SELECTED_PROFILE, profile)
        startActivityForResult(intent, Constants.CUSTOMIZE_GRAPHIC_SIGN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the graphic-sign editor replaces the profile; data and its extras
        // must then be present, and the key read is the literal "profile", not SELECTED_PROFILE.
        if (requestCode == Constants.CUSTOMIZE_GRAPHIC_SIGN && resultCode == Activity.RESULT_OK) {
            val bundle = data!!.extras
            profile = bundle!!["profile"] as Profile
        }
    }

    fun ChangePin(v: View) {
        val intent = Intent(this, ProfileChangePINActivity::class.java)
        intent.putExtra(Constants.SELECTED_PROFILE, profile)
        startActivity(intent)
    }

    /**
     * Goes to the PUK screen when OTP reset is off or the profile is not remote. For a remote
     * profile, a null webUnlock means the answer is unknown and is fetched first, true sends an
     * OTP and false falls back to PUK. E.g. remote with webUnlock true goes to sendOTP, then
     * ResetPinActivity when the request succeeds.
     */
    fun UnlockPin(v: View) {
        if (!ConfigurationManager.isResetPinWithOTPEnabled(this) || profile !is RemoteProfile) {
            goToUnlockPinWithPUK()
            return
        }
        // The explicit casts are needed because profile is a mutable property, which Kotlin will
        // not smart-cast.
        if ((profile as RemoteProfile).webUnlock == null) {
            getWebUnlock()
            return
        } else {
            if ((profile as RemoteProfile).webUnlock!!) {
                sendOTP()
                return
            } else {
                goToUnlockPinWithPUK()
            }
        }
    }

    /**
     * Not cancellable by touch or back, so it stays up for the whole OTP request and only
     * hideProgressDialog closes it.
     */
    private fun initializeProgressDialog() {
        pd = CustomProgressDialog(this)
        pd.setCanceledOnTouchOutside(false)
        val otpMessage = getString(R.string.requesting_otp)
        pd.setMessage(otpMessage)
        pd.setCancelable(false)
    }

    private fun showProgressDialog() {
        // Posted to the UI thread because showProgressDialog and hideProgressDialog can be called
        // from the IO coroutine.
        runOnUiThread { pd.show() }
    }

    internal fun hideProgressDialog() {
        runOnUiThread { pd.dismiss() }
    }

    /**
     * Launches on a fresh Job that nothing else holds, so leaving the screen does not cancel the
     * request; the IO dispatcher keeps the network call off the main thread.
     */
    private fun sendOTP() {
        showProgressDialog()
        val job = Job()
        CoroutineScope(job).launch {
            withContext(Dispatchers.IO + job) {
                sendOtpRequest()
            }
        }
    }

    /**
     * Runs on the IO dispatcher. The first "loc:" and then the first "dev:" found anywhere in the
     * name are removed, e.g. "dev:user1" becomes "user1". The use case's result must be an
     * ApiResetPinCustomResult or the cast throws. The dialog is hidden before either outcome:
     * status "error" shows the server message, and any other status opens ResetPinActivity.
     */
    private suspend fun sendOtpRequest() {
        var username = (profile as RemoteProfile).name
        username = username.replaceFirst("loc:", "").replaceFirst("dev:", "")
        val password: String = (profile as RemoteProfile).password
        val result = sendOTPUseCase(SendOTPBodyRequest(username, password)) as ApiResetPinCustomResult
        hideProgressDialog()
        if (result.status == "error") {
            showMessage(result.message, true)
        } else {
            goToResetPinWithOTP()
        }
    }

    /**
     * Runs GetWebUnlockTask on the profile and, on success, follows the same true/false routing as
     * UnlockPin; on error it shows the message and stores nothing.
     */
    private fun getWebUnlock() {
        val task = GetWebUnlockTask(this, getString(R.string.waiting))
        task.setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener {
            override fun taskCompleted(result: AsyncTaskResult<*>) {
                val error = result.exception
                if (error != null) {
                    showMessage(error.message, true)
                } else {
                    // The task's value must be a Boolean; saving it lets later UnlockPin taps skip
                    // this lookup.
                    profile.webUnlock = result.value as Boolean
                    PrefUtils.saveProfile(profile)
                    if (profile.webUnlock!!) {
                        sendOTP()
                    } else {
                        goToUnlockPinWithPUK()
                    }
                }
            }
        })
        task.execute(profile)
    }

    internal fun goToResetPinWithOTP() {
        val intent = Intent(this, ResetPinActivity::class.java)
        intent.putExtra(Constants.SELECTED_PROFILE, profile)
        startActivity(intent)
    }

    private fun goToUnlockPinWithPUK() {
        val intent = Intent(this, ProfileUnlockPINActivity::class.java)
        intent.putExtra(Constants.SELECTED_PROFILE, profile)
        startActivity(intent)
    }

    /**
     * Runs CertificateTask on the profile, then saves and redraws that same profile object. A
     * JSONParserException shows a coded error and saves nothing. Any other error still saves the
     * profile, refreshes the list and clears the should-configure flag before showing its message.
     */
    fun ReloadCertificates(v: View) {
        val task = CertificateTask(this, getString(R.string.waiting))
        task.setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener {
            override fun taskCompleted(result: AsyncTaskResult<*>) {
                hideNavigationBar()
                val error = result.exception
                if (error != null) {
                    if (error is JSONParser.JSONParserException) {
                        ErrorMessage.showError(
                            this@ProfileActionsActivity,
                            error.code
                        )
                    } else {
                        PrefUtils.saveProfile(profile)
                        certificateAdapter.notifyDataSetChanged()
                        updateUiList()
                        PrefUtils.setShouldConfigure(false)
                        showMessage(error.message, true)
                    }
                } else {
                    PrefUtils.saveProfile(profile)
                    certificateAdapter.notifyDataSetChanged()
                    updateUiList()
                }
            }
        })
        task.execute(profile)
    }

    /**
     * Re-measures the list and shows either the list or the empty label, using the same rule as
     * onCreate.
     */
    private fun updateUiList() {
        GraphicUtils.setListViewHeightBasedOnChildren(findViewById(R.id.certificatesList))
        if (profile.certificates.size > 0) {
            showCertificateList()
        } else {
            showCertificateEmptyList()
        }
    }

    private fun showCertificateList() {
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noCertificateLabel).visibility = View.GONE
    }

    private fun showCertificateEmptyList() {
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility = View.GONE
        findViewById<TextView>(R.id.noCertificateLabel).visibility = View.VISIBLE
    }

    /**
     * The View parameter is nullable, so it can also be called directly without a view.
     */
    fun ConfigureDevice(v: View?) {
        val intent = Intent(this, DeviceConfigurationActivity::class.java)
        startActivity(intent)
    }

    /**
     * Scans only when a current profile is set, and otherwise stops any running scan; the UI step
     * is posted with runOnUiThread, so callers may be on any thread.
     */
    internal fun startBluetoothScan() {
        if (PrefUtils.getCurrentProfile() != null) {
            BluetoothServiceManager.getInstance().startScan(this)
            runOnUiThread(StartBluetoothScanRunnable)
        } else {
            BluetoothServiceManager.getInstance().stopScan(this)
        }
    }

    /**
     * Always stops the scan, but posts the UI runnable only when status is INACTIVE, so a running
     * find-me keeps its display.
     */
    internal fun stopBluetoothScan() {
        BluetoothServiceManager.getInstance().stopScan(this)
        if (findMERunningStatus == FINDMESTATUS.INACTIVE) {
            runOnUiThread(StopBluetoothScanRunnable)
        }
    }

    /**
     * Does nothing unless INACTIVE, so repeated taps during a run are ignored. It shows the busy
     * state (rotate animation, or a spinner found by name shown in place of the image) and then
     * marks the run ACTIVE.
     */
    private fun startFindME(view: View) {
        if (FINDMESTATUS.INACTIVE != findMERunningStatus) {
            return
        }
        if (!"firmafacil".contains("giuffre")) {
            val imageViewRotate = findViewById<ImageView>(R.id.findMeImage)
            imageViewRotate.startAnimation(rotateAnimation)
        } else {
            val progressBar = findViewById<View>(resources.getIdentifier("progressBarFindMe", "id", packageName)) as ProgressBar
            progressBar.visibility = View.VISIBLE
            val imageViewFindMe = findViewById<ImageView>(R.id.findMeImage)
            imageViewFindMe.visibility = View.GONE
        }
        findMERunningStatus = FINDMESTATUS.ACTIVE
        val btManager = BluetoothServiceManager.getInstance()
        // With a bonded device the search starts at once; otherwise a FINDME_TIMEOUT timer ends the run
        // unless doFindME is reached first and cancels it.
        if (btManager.bondedDevice != null) {
            doFindME()
        } else {
            findMETimer = Timer()
            findMETimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // The timer's thread ends with its one run.
                    findMETimer?.cancel()
                    // Runs on the timer's thread; cancelFindME moves its own work to the UI
                    // thread.
                    cancelFindME()
                }
            }, Constants.FINDME_TIMEOUT.toLong())
        }
    }

    /**
     * Synchronized on the activity so the change from ACTIVE to SERVED happens only once, even if
     * two threads reach it; calls in any other state do nothing. FindMeTask gets this activity,
     * which FindMeUiUpdate later reaches as findMeTask.activity.
     */
    @Synchronized
    private fun doFindME() {
        if (findMERunningStatus == FINDMESTATUS.ACTIVE) {
            findMERunningStatus = FINDMESTATUS.SERVED
            findMETimer?.cancel()
            Thread(FindMeTask(this)).start()
        }
    }

    /**
     * Can be called off the UI thread, as the timer does, because all its work is posted with
     * runOnUiThread; it restores the idle image, sets the status to INACTIVE and vibrates.
     */
    internal fun cancelFindME() {
        runOnUiThread {
            if (!"firmafacil".contains("giuffre")) {
                val imageView = findViewById<ImageView>(R.id.findMeImage)
                imageView.clearAnimation()
                imageView.setImageResource(R.drawable.ic_findme)
            } else {
                val imageViewFindMe = findViewById<ImageView>(R.id.findMeImage)
                imageViewFindMe.clearAnimation()
                val progressBar = findViewById<View>(resources.getIdentifier("progressBarFindMe", "id", packageName)) as ProgressBar
                progressBar.visibility = View.GONE
                val imageView = findViewById<ImageView>(R.id.findMeImage)
                imageView.setImageResource(R.drawable.ic_find_me_giuffre_off)
                imageView.visibility = View.VISIBLE
            }
            findMERunningStatus = FINDMESTATUS.INACTIVE
            val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // The pattern alternates off and on times in ms, starting with off: wait 200, buzz
            // 100, wait 500, buzz 200, wait 100; repeat index -1 plays it once.
            v.vibrate(longArrayOf(200L, 100L, 500L, 200L, 100L), -1)
        }
    }

    private fun showLastLocationNullAlertDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.info)
            .setMessage(R.string.no_last_position_available_message)
            .setPositiveButton(R.string.ok, LastLocationNullOkListener)
            .show()
    }

    private fun openMapActivity() {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
    }

    /**
     * SERVED marks a run already handed to FindMeTask, so neither startFindME nor doFindME acts
     * again until cancelFindME sets INACTIVE.
     */
    private enum class FINDMESTATUS {
        INACTIVE, ACTIVE, SERVED
    }
}
