package com.belvovio.ddna.view

import com.belvovio.ddna.Constants
import com.belvovio.ddna.controller.manager.BluetoothServiceManager

/**
 * Asks the bonded DigitalDNA key to ring; while it rings the activity shows the found indicator,
 * then the run ends through cancelFindME.
 */
class FindMeTask(val activity: ProfileActionsActivity) : Runnable {

    override fun run() {
        if (BluetoothServiceManager.getInstance().findMe()) {
            activity.runOnUiThread(FindMeUiUpdate(this))
            // Runs on a worker thread; the sleep keeps the found indicator up for FINDME_TIMEOUT
            // ms.
            Thread.sleep(Constants.FINDME_TIMEOUT.toLong())
        }
        // Also reached when findMe fails, so every run ends here.
        activity.cancelFindME()
    }
}
