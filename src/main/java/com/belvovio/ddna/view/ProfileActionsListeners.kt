package com.belvovio.ddna.view

import android.content.DialogInterface

import com.belvovio.ddna.core.Logger

/** Runs on the UI thread when ProfileActionsActivity starts a Bluetooth scan. */
object StartBluetoothScanRunnable : Runnable {
    /**
     * Only logs. The scan itself is not touched here.
     */
    override fun run() {
        Logger.debug("ProfileActions", "bluetooth scan started")
    }
}

/** Runs on the UI thread when ProfileActionsActivity stops the Bluetooth scan. */
object StopBluetoothScanRunnable : Runnable {
    override fun run() {
        Logger.debug("ProfileActions", "bluetooth scan stopped")
    }
}

/** Cancel on the remove-profile dialog: the profile stays. */
object RemoveProfileCancelListener : DialogInterface.OnClickListener {
    /**
     * Only dismisses; nothing else is done.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/** OK on the "no last position" dialog. */
object LastLocationNullOkListener : DialogInterface.OnClickListener {
    /**
     * Only dismisses the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
