package com.belvovio.ddna.core;

import android.content.Context;
import android.content.Intent;

import com.belvovio.ddna.Constants;

/** Tells the app's widgets (through Bit4Application's receiver) that what they show has changed. */
public class CoreWidgetsNotifier {

    public static void notifyToForceRefresh(Context context) {
        context.sendBroadcast(new Intent(Constants.INTENT_ACTION_UPDATE_WIDGETS).setPackage(context.getPackageName()));
    }
}
