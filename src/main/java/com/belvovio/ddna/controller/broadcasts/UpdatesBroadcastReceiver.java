package com.belvovio.ddna.controller.broadcasts;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvovio.ddna.core.Logger;

/**
 * Receives the "widgets update" broadcast (sent after an operation changed what the widgets show)
 * and asks each of the app's home-screen widget providers to redraw its widgets.
 */
public class UpdatesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Null on devices without widget support.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only this app's providers are refreshed.
            if (!info.provider.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            // May be empty; the update is still sent.
            int[] ids = manager.getAppWidgetIds(info.provider);
            Logger.debug("#### widgets update: " + info.provider.getClassName() + " " + ids.length);
            // The explicit component means only that provider receives the update, with all of its
            // widget ids.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(update);
        }
    }
}
