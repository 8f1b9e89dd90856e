package com.belvovio.ddna.core;

import android.content.Context;
import android.content.Intent;

/** Tells the app's widgets (through Bit4Application's receiver) that what they show has changed. */
public class CoreWidgetsNotifier {

    public static final String ACTION_WIDGETS_UPDATE = "com.belvovio.actions.widgets_update";

    public static void notifyToForceRefresh(Context context) {
        context.sendBroadcast(new Intent(ACTION_WIDGETS_UPDATE).setPackage(context.getPackageName()));
    }
}
