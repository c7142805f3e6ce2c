package com.selbefen.setnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms set by AlarmHelper and hands their data on to AlarmForegroundService.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmForegroundService.class);
        AlarmForegroundService.copyIntentData(intent, service);
        // From API 26 a receiver may start a service only as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }
}
